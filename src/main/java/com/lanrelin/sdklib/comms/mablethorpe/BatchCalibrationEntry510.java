/*
 * Holds one calibration record of a batch and moves it to and from the byte buffer inherited from
 * BatchEntry. save() calls super.save() first and then appends eleven fields. load() calls
 * super.load() and reads those fields back in exactly the same order and widths, so the two
 * methods must be changed together. The getters and setters only copy fields and check no value.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import com.lanrelin.sdklib.data.NativeAdhesionReading;
import com.lanrelin.sdklib.data.batch.AdhesionBatch;

public class BatchCalibrationEntry510 extends BatchEntry
{
	/**
	 * The enum fields go on the wire as one byte taken from getValue(), and load() rebuilds them
	 * with fromInt().
	 */
	private AdhesionBatch.DollySize mDollySize;
	private float mTargetRate;
	private AdhesionBatch.Cutter mCutter;
	private float mLimit;
	/**
	 * Kept as raw bytes rather than booleans, so whatever value was read is written back
	 * unchanged.
	 */
	private byte mPullToMax;
	private byte mLimitEnabled;
	private int mHoldTime;
	private AdhesionBatch.Layers mLayers;
	private AdhesionBatch.SkirtType mSkirtType;
	private NativeAdhesionReading.ReadingRate mReadingRate;
	private int mVerificationDate;
	

	/**
	 * Appends 23 bytes after the base fields: seven single bytes, two floats and two ints.
	 * Changing a width or the order shifts every later field for load().
	 */
	protected void save()
	{
		super.save();

		// Each enum field must be non-null here, since getValue() is called on it directly.
		this.mByteBuffer.put(mDollySize.getValue());
		this.mByteBuffer.putFloat(mTargetRate);
		this.mByteBuffer.put(mCutter.getValue());
		this.mByteBuffer.putFloat(mLimit);
		this.mByteBuffer.put(mPullToMax);
		this.mByteBuffer.put(mLimitEnabled);
		this.mByteBuffer.putInt(mHoldTime);
		this.mByteBuffer.put(mLayers.getValue());
		this.mByteBuffer.put(mSkirtType.getValue());
		this.mByteBuffer.put(mReadingRate.getValue());
		this.mByteBuffer.putInt(mVerificationDate);
	}

	/**
	 * Reads the same 23 bytes in save order, so the base fields must be consumed first by
	 * super.load().
	 */
	protected void load()
	{
		super.load();

		// fromInt() receives a sign-extended byte, so codes above 127 arrive as negative ints.
		mDollySize = AdhesionBatch.DollySize.fromInt(this.mByteBuffer.get());
		mTargetRate = this.mByteBuffer.getFloat();
		mCutter = AdhesionBatch.Cutter.fromInt(this.mByteBuffer.get());
		mLimit = this.mByteBuffer.getFloat();
		mPullToMax = this.mByteBuffer.get();
		mLimitEnabled = this.mByteBuffer.get();
		mHoldTime = this.mByteBuffer.getInt();
		mLayers = AdhesionBatch.Layers.fromInt(this.mByteBuffer.get());
		mSkirtType = AdhesionBatch.SkirtType.fromInt(this.mByteBuffer.get());
		mReadingRate = NativeAdhesionReading.ReadingRate.fromInt(this.mByteBuffer.get());
		mVerificationDate = this.mByteBuffer.getInt();
	}
	
	public int getVerificationDate()
	{
		return mVerificationDate;
	}

	public void setVerificationDate(int mVerificationDate)
	{
		this.mVerificationDate = mVerificationDate;
	}

	public NativeAdhesionReading.ReadingRate getReadingRate()
	{
		return mReadingRate;
	}

	public void setReadingRate(NativeAdhesionReading.ReadingRate mReadingRate)
	{
		this.mReadingRate = mReadingRate;
	}

	public AdhesionBatch.SkirtType getSkirtType()
	{
		return mSkirtType;
	}

	public void setSkirtType(AdhesionBatch.SkirtType mSkirtType)
	{
		this.mSkirtType = mSkirtType;
	}

	public AdhesionBatch.Layers getLayers()
	{
		return mLayers;
	}

	public void setLayers(AdhesionBatch.Layers mLayers)
	{
		this.mLayers = mLayers;
	}

	public int getHoldTime()
	{
		return mHoldTime;
	}

	public void setHoldTime(int mHoldTime)
	{
		this.mHoldTime = mHoldTime;
	}

	public byte getLimitEnabled()
	{
		return mLimitEnabled;
	}

	public void setLimitEnabled(byte mLimitEnabled)
	{
		this.mLimitEnabled = mLimitEnabled;
	}

	public byte getPullToMax()
	{
		return mPullToMax;
	}

	public void setPullToMax(byte mPullToMax)
	{
		this.mPullToMax = mPullToMax;
	}

	public float getLimit()
	{
		return mLimit;
	}

	public void setLimit(float mLimit)
	{
		this.mLimit = mLimit;
	}

	public AdhesionBatch.Cutter getCutter()
	{
		return mCutter;
	}

	public void setCutter(AdhesionBatch.Cutter mCutter)
	{
		this.mCutter = mCutter;
	}

	public float getTargetRate()
	{
		return mTargetRate;
	}

	public void setTargetRate(float mTargetRate)
	{
		this.mTargetRate = mTargetRate;
	}

	public AdhesionBatch.DollySize getDollySize()
	{
		return mDollySize;
	}

	public void setDollySize(AdhesionBatch.DollySize mDollySize)
	{
		this.mDollySize = mDollySize;
	}
}
