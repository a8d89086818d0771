/*
 * Links a video id to a tool type and an accessory, and carries it through parcels. Both ids are
 * parcelled as longs ahead of the video id string, in the same order for reading and writing.
 */
package com.raldetia.mcaliper.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class SupportVideo implements Parcelable {

    private long toolTypeId;
    private long accessoryId;
    private String youtubeId;

    public SupportVideo(long toolTypeId, long accessoryId, String youtubeId) {
        this.toolTypeId = toolTypeId;
        this.accessoryId = accessoryId;
        this.youtubeId = youtubeId;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them.
     */
    protected SupportVideo(Parcel in) {
        toolTypeId = in.readLong();
        accessoryId = in.readLong();
        youtubeId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(toolTypeId);
        dest.writeLong(accessoryId);
        dest.writeString(youtubeId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SupportVideo> CREATOR = new Creator<SupportVideo>() {
        @Override
        public SupportVideo createFromParcel(Parcel in) {
            return new SupportVideo(in);
        }

        @Override
        public SupportVideo[] newArray(int size) {
            return new SupportVideo[size];
        }
    };

    /**
     * A tool type id of 0 is treated by SupportedAccessory.getYoutubeId as a catch-all video.
     */
    public long getToolTypeId() {
        return toolTypeId;
    }

    public String getYoutubeId() {
        return youtubeId;
    }
}
