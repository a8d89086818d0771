/*
 * Holds an image id, its server update time and a list of thumbnails, and passes them through a
 * Parcel. It also picks out the thumbnails wide enough for a requested size. The list is raw, and
 * its entries are cast to Thumbnail where they are read.
 */
package com.raldetia.mcaliper.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.raldetia.mcaliper.model.SupportedImageWidth;
import com.raldetia.mcaliper.util.Is;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RaldeTiaImage implements Parcelable {
    private long id;
    private List thumbnails = new ArrayList();
    private Date updatedOnServerTime;

    /**
     * Keeps the caller's list reference, replacing the field's default empty list.
     */
    public RaldeTiaImage(long id, Date updatedOnServerTime, List thumbnails) {
        this.id = id;
        this.thumbnails = thumbnails;
        this.updatedOnServerTime = updatedOnServerTime;
    }

    protected RaldeTiaImage(Parcel in) {
        this.id = in.readLong();
        this.thumbnails = new ArrayList();
        in.readList(this.thumbnails, Thumbnail.class.getClassLoader());
        // The date travels as epoch milliseconds, so writeToParcel needs updatedOnServerTime to be
        // non-null.
        this.updatedOnServerTime = new Date(in.readLong());
    }

    public static final Creator<RaldeTiaImage> CREATOR = new Creator<RaldeTiaImage>() {
        public RaldeTiaImage createFromParcel(Parcel source) {
            return new RaldeTiaImage(source);
        }

        public RaldeTiaImage[] newArray(int size) {
            return new RaldeTiaImage[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeList(this.thumbnails);
        dest.writeLong(this.updatedOnServerTime.getTime());
    }

    public long getId() {
        return id;
    }

    public Date getUpdatedOnServerTime() {
        return updatedOnServerTime;
    }

    public List getThumbnails() {
        return thumbnails;
    }

    /**
     * Returns, in list order, every thumbnail whose width is at least the required pixels. A null
     * width returns all of them, and an empty list gives an empty result. For example, widths 200,
     * 400, 800 with 500 required give [800].
     */
    public List getSameOrBiggerThumbs(SupportedImageWidth requiredWidth) {
        List result = new ArrayList();
        if (!Is.empty(thumbnails)) {
            if (requiredWidth != null) {
                for (Object thumbnail : this.thumbnails) {
                    if (((Thumbnail) thumbnail).getWidth().getPixels() >= requiredWidth.getPixels()) {
                        result.add((Thumbnail) thumbnail);
                    }
                }
                // fall back to the last thumbnail when none is big enough
                if (result.isEmpty()) {
                    // For example, widths 200 and 400 with 1000 required give [400], because it is
                    // the last entry in the list.
                    result.add((Thumbnail)thumbnails.get(thumbnails.size() - 1));
                }
            } else
                result.addAll(thumbnails);
        }


        return result;
    }
}
