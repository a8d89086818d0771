/*
 * Pairs an integer id with a string value. It passes them through a Parcel as an int then a
 * string, and compares instances by both fields.
 */
package com.raldetia.mcaliper.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class FilterValue implements Parcelable {
    private int id;
    private String value;

    public FilterValue(int id, String value) {
        this.id = id;
        this.value = value;
    }

    protected FilterValue(Parcel in) {
        this.id = in.readInt();
        this.value = in.readString();
    }

    public static final Parcelable.Creator<FilterValue> CREATOR = new Parcelable.Creator<FilterValue>() {
        @Override
        public FilterValue createFromParcel(Parcel source) {
            return new FilterValue(source);
        }

        @Override
        public FilterValue[] newArray(int size) {
            return new FilterValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.value);
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Combines id and value with factor 31, counting a null value as 0, so equal instances
        // always hash alike.
        int result = 31 + Integer.hashCode(id);
        result = result * 31 + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Equal only to another FilterValue with the same id and a value that is either null on
        // both sides or equal by String.equals.
        boolean result = other instanceof FilterValue
                && (value == null && ((FilterValue) other).value == value
                || value != null && value.equals(((FilterValue) other).value))
                && ((FilterValue) other).id == id;
        return result;
    }
}
