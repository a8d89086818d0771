/*
 * Holds one cache record for a downloaded image file: the image id, local folder and file name,
 * pixel width, download time and SVG flag.
 */
package com.raldetia.mcaliper.model;

import java.util.Date;

public class CachedImageInfo {
	/**
	 * Stays 0 unless it is set through the seven-argument constructor.
	 */
	private long dbId;
	
	private long imageId;
	private String localFolder;
	private String localFileName;
	private int width;
	private Date downloadedOn;
    boolean isSVG;

	public CachedImageInfo(long imageId, String localFolder, String localFileName,
						   int width, Date downloadedOn, boolean isSVG) {
		this.imageId = imageId;
		this.localFolder = localFolder;
		this.localFileName = localFileName;
		this.width = width;
		this.downloadedOn = downloadedOn;
        this.isSVG = isSVG;
	}

    public CachedImageInfo(long dbId, long imageId, String localFolder, String localFileName,
                           int width, Date downloadedOn, boolean isSVG) {
        this(imageId, localFolder, localFileName, width, downloadedOn, isSVG);
        this.dbId = dbId;
    }

	public long getImageId() {
		return imageId;
	}
	public String getLocalFolder() {
		return localFolder;
	}
	public String getLocalFileName() {
		return localFileName;
	}
	public int getWidth() {
		return width;
	}
	public Date getDownloadedOn() {
		return downloadedOn;
	}


	@Override
	public String toString() {
		// Only the width is printed, so records for different images can print the same text.
		return String.valueOf(width);
	}

}
