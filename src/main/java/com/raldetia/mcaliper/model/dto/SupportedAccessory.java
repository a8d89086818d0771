/*
 * Describes an accessory a manufacturer supports: its name, its description, how it connects and
 * the support videos for each tool type. It is parcelled field by field, with connectivity stored
 * by its enum name. getYoutubeId picks the video that fits a given tool type.
 */
package com.raldetia.mcaliper.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SupportedAccessory implements Parcelable {
    private long id;
    private String name;
    private String description;
    /**
     * Starts as an empty list because the parcel constructor fills this existing list through
     * readTypedList rather than assigning a new one.
     */
    private List supportVideos = new ArrayList();
    private Connectivity connectivity;

    public SupportedAccessory(long id, String name, String description, List supportVideos, Connectivity connectivity) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.supportVideos = supportVideos;
        this.connectivity = connectivity;
    }

    protected SupportedAccessory(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        in.readTypedList(supportVideos, SupportVideo.CREATOR);
        String connStr = in.readString();
        // A null string stands for no connectivity; any other string must be an exact Connectivity
        // constant name, or valueOf throws.
        connectivity = connStr != null ? Connectivity.valueOf(connStr) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        // Elements must be SupportVideo instances, since the reader rebuilds them with
        // SupportVideo.CREATOR.
        dest.writeTypedList(supportVideos);
        dest.writeString(connectivity != null ? connectivity.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SupportedAccessory> CREATOR = new Creator<SupportedAccessory>() {
        @Override
        public SupportedAccessory createFromParcel(Parcel in) {
            return new SupportedAccessory(in);
        }

        @Override
        public SupportedAccessory[] newArray(int size) {
            return new SupportedAccessory[size];
        }
    };

    public String getName() {
        return name;
    }

    public Connectivity getConnectivity() {
        return connectivity;
    }

    public String toString() {
        return name;
    }

    public long getId() {
        return id;
    }

    /**
     * An accessory with id 0 whose only video has tool type 0 returns that video for any
     * toolTypeId, which is the shape of the defaults built by SupportedManufacturer.createOther.
     * Otherwise the first video whose tool type equals toolTypeId wins; null if none matches or
     * the list is null.
     */
    public String getYoutubeId(long toolTypeId) {
        String youtubeId = null;
        if(supportVideos != null) {
            if(id == 0 && supportVideos.size() == 1 &&((SupportVideo)supportVideos.get(0)).getToolTypeId() == 0) {
                return ((SupportVideo)supportVideos.get(0)).getYoutubeId();
            }
            for (Object v : supportVideos) {
                SupportVideo supportVideo = (SupportVideo) v;
                if (supportVideo.getToolTypeId() == toolTypeId) {
                    youtubeId = supportVideo.getYoutubeId();
                    break;
                }
            }
        }
        return youtubeId;
    }
}
