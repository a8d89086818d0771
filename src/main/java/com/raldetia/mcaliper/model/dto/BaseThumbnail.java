/*
 * Base for thumbnails of a resource at some width. Subclasses supply the width, instances sort by
 * it, and they pass between Android components as Parcelables.
 */
package com.raldetia.mcaliper.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public abstract class BaseThumbnail implements Parcelable, Comparable<BaseThumbnail>
{
    protected String resourcePath;
    protected Date lastModified;
    private String localSubFolder;
    private String localFileName;

    public abstract int getWidthInPixels();

    public BaseThumbnail(String a_resourcePath)
    {
        resourcePath = a_resourcePath;
    }

    /**
     * Reads fields in the same order writeToParcel writes them. Changing one order without the
     * other shifts every later field.
     */
    public BaseThumbnail(Parcel in)
    {
        resourcePath = in.readString();
        lastModified = new Date(in.readLong());
        localSubFolder = in.readString();
        localFileName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(resourcePath);
        // lastModified must be set before parceling, because getTime is called on it; it is stored
        // as epoch milliseconds.
        dest.writeLong(lastModified.getTime());
        dest.writeString(localSubFolder);
        dest.writeString(localFileName);
    }

    public String getResourcePath()
    {
        return resourcePath;
    }

    public void setLastModified(Date lastModified)
    {
        this.lastModified = lastModified;
    }

    @Override
    public int compareTo(BaseThumbnail another)
    {
        // Sorts ascending by width, so a 180-pixel thumbnail comes before a 540-pixel one.
        return this.getWidthInPixels() - another.getWidthInPixels();
    }

    @Override
    public String toString()
    {
        return "BaseThumbnail{" +
                "resourcePath='" + resourcePath + '\'' +
                ", lastModified=" + lastModified +
                ", localSubFolder='" + localSubFolder + '\'' +
                ", localFileName='" + localFileName + '\'' +
                '}';
    }
}
