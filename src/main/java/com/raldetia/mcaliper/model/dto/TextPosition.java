/*
 * Holds a text label's angle and two auxiliary coordinates as floats, and parcels them in the
 * order angle, auxX, auxY.
 */
package com.raldetia.mcaliper.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class TextPosition implements Parcelable {

    private float angle;
    private float auxX;
    private float auxY;

    public TextPosition(float angle, float auxX, float auxY) {
        this.angle = angle;
        this.auxX = auxX;
        this.auxY = auxY;
    }

    /**
     * The order of these reads must match writeToParcel, since the three values are all floats and
     * a swap would go unnoticed.
     */
    protected TextPosition(Parcel in) {
        angle = in.readFloat();
        auxX = in.readFloat();
        auxY = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(angle);
        dest.writeFloat(auxX);
        dest.writeFloat(auxY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TextPosition> CREATOR = new Creator<TextPosition>() {
        @Override
        public TextPosition createFromParcel(Parcel in) {
            return new TextPosition(in);
        }

        @Override
        public TextPosition[] newArray(int size) {
            return new TextPosition[size];
        }
    };

    public float getAuxY() {
        return auxY;
    }

    public float getAuxX() {
        return auxX;
    }

    public float getAngle() {
        return angle;
    }
}
