/*
 * Holds one batch as listed from a gauge: its name, slot, file type, an untyped payload and a
 * scanning flag. The name becomes the original ID of the batch downloaded from it.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.file.BaseFile;

public class GaugeConnectionBatch {

	private String mName;
	private int mSlot;
	private BaseFile mFileType;
	/**
	 * Untyped payload; any reader has to cast it to whatever type was stored.
	 */
	private Object mData;	
	private boolean mScanningBatch;

	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public int getSlot() {
		return mSlot;
	}
	public void setSlot(int mSlot) {
		this.mSlot = mSlot;
	}
	public BaseFile getFileType() {
		return mFileType;
	}
	public void setFileType(BaseFile mFileType) {
		this.mFileType = mFileType;
	}
	public boolean isScanningBatch() {
		return mScanningBatch;
	}
	public void setScanningBatch(boolean mScanningBatch) {
		this.mScanningBatch = mScanningBatch;
	}
	public Object getData() {
		return mData;
	}
	public void setData(Object mData) {
		this.mData = mData;
	}

	

}
