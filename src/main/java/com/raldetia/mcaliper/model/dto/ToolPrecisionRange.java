/*
 * Pairs two integers, a precision and a range, which are carried through an Android Parcel and can
 * be written to JSON.
 */
package com.raldetia.mcaliper.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolPrecisionRange implements Parcelable {
    private int precision;
    private int range;

    /**
     * Both values start at 0.
     */
    public ToolPrecisionRange() {
    }

    public ToolPrecisionRange(int precision, int range) {
        this.precision = precision;
        this.range = range;
    }

    /**
     * Reads precision, then range, in the same order writeToParcel writes them; swapping either
     * side swaps the two values in the copy.
     */
    protected ToolPrecisionRange(Parcel in) {
        precision = in.readInt();
        range = in.readInt();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(precision);
        dest.writeInt(range);
    }

    public int describeContents() {
        return 0;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public static final Creator<ToolPrecisionRange> CREATOR = new Creator<ToolPrecisionRange>() {
        public ToolPrecisionRange createFromParcel(Parcel in) {
            return new ToolPrecisionRange(in);
        }

        public ToolPrecisionRange[] newArray(int size) {
            return new ToolPrecisionRange[size];
        }
    };


    /**
     * Unlike Tool.toJSONObject, this method declares JSONException and leaves it to the caller.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("precision", this.precision);
        json.put("range", this.range);
        return json;
    }
}
