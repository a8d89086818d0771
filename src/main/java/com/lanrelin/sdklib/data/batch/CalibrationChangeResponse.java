/*
 * Carries the result of a calibration change. It holds complete and status flags read and written
 * under a lock, plus the measurement mode, surface cleanliness mode, profile correction and
 * supported flag through plain accessors. A new response starts not complete, with status false
 * and supported true; the three mode fields stay null until set.
 */
package com.lanrelin.sdklib.data.batch;

import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntry130MK2;

public class CalibrationChangeResponse
{
	private Object mLock;
	private boolean mComplete;
	private boolean mStatus;

	/**
	 * Each of these three fields is null until its setter is called.
	 */
	private BatchCalibrationEntry130MK2.MeasurementMode measurementMode;
	private SurfaceCleanlinessMode cleanlinessMode;
	private SurfaceCleanlinessProfileCorrection profileCorrection;

	private boolean mSupported;

	public CalibrationChangeResponse()
	{
		mLock = new Object();
		mComplete = false;
		mStatus = false;
		mSupported = true;
	}

	public boolean isComplete()
	{
		synchronized (mLock)
		{
			return mComplete;
		}
	}

	public void setComplete(boolean mComplete)
	{
		synchronized (mLock)
		{
			this.mComplete = mComplete;
		}
	}

	public boolean isStatus()
	{
		synchronized (mLock)
		{
			return mStatus;
		}
	}

	public void setStatus(boolean mStatus)
	{
		synchronized (mLock)
		{
			this.mStatus = mStatus;
		}
	}

	public BatchCalibrationEntry130MK2.MeasurementMode getMeasurementMode()
	{
		return measurementMode;
	}

	public void setMeasurementMode(BatchCalibrationEntry130MK2.MeasurementMode measurementMode)
	{
		this.measurementMode = measurementMode;
	}

	public SurfaceCleanlinessMode getCleanlinessMode()
	{
		return cleanlinessMode;
	}

	public void setCleanlinessMode(SurfaceCleanlinessMode cleanlinessMode)
	{
		this.cleanlinessMode = cleanlinessMode;
	}

	public SurfaceCleanlinessProfileCorrection getProfileCorrection()
	{
		return profileCorrection;
	}

	public void setProfileCorrection(SurfaceCleanlinessProfileCorrection profileCorrection)
	{
		this.profileCorrection = profileCorrection;
	}

	public boolean isSupported()
	{
		return mSupported;
	}

	public void setSupported(boolean supported)
	{
		mSupported = supported;
	}
}
