/*
 * Holds one header value with its modified number. Every read and write synchronizes on a private
 * lock; the number is stored exactly as passed in.
 */
package com.lanrelin.sdklib.data.batch;

public class BatchHeader
{
	private Object mLock;
	private int mModified;
	private String mValue;

	public BatchHeader(String itemValue, int itemModified)
	{
		mLock = new Object();
		mValue = itemValue;
		mModified = itemModified;
	}

	public String getValue()
	{
		synchronized (mLock)
		{
			return mValue;
		}
	}

	public void setValue(String value)
	{
		synchronized (mLock)
		{
			mValue = value;
		}
	}

	public int getModified()
	{
		synchronized (mLock)
		{
			return mModified;
		}
	}

	public void setModified(int modified)
	{
		synchronized (mLock)
		{
			mModified = modified;
		}
	}
}
