/*
 * Adds a width bucket and a separate integer image width to BaseThumbnail. In the parcel, the base
 * class's data comes first, then the width enum as a Serializable, then the integer.
 */
package com.raldetia.mcaliper.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.raldetia.mcaliper.model.SupportedImageWidth;

public class Thumbnail extends BaseThumbnail {
    private SupportedImageWidth width;
    private int imageWidth;

    public Thumbnail(String url, SupportedImageWidth width, int imageWidth) {
        super(url);
        this.width = width;
        this.imageWidth = imageWidth;
    }

    /**
     * super(in) must run first so the base fields are consumed before this class's two values,
     * mirroring writeToParcel.
     */
    protected Thumbnail(Parcel in) {
        super(in);
        width = (SupportedImageWidth) in.readSerializable();
        imageWidth = in.readInt();
    }

    /**
     * The pixel width comes from the SupportedImageWidth bucket, not from imageWidth, so the two
     * can differ.
     */
    @Override
    public int getWidthInPixels() {
        return width.getPixels();
    }

    public SupportedImageWidth getWidth() {
        return width;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the base fields first, so the layout lines up with the parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeSerializable(width);
        dest.writeInt(imageWidth);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Thumbnail> CREATOR = new Creator<Thumbnail>() {
        @Override
        public Thumbnail createFromParcel(Parcel in) {
            return new Thumbnail(in);
        }

        @Override
        public Thumbnail[] newArray(int size) {
            return new Thumbnail[size];
        }
    };
}
