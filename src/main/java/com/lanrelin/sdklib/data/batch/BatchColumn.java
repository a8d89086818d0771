/*
 * Describes one batch column: a short name, a long name, a units prototype and the owning batch.
 * Every getter takes a lock held per column.
 */
package com.lanrelin.sdklib.data.batch;

import com.lanrelin.sdklib.data.units.BaseUnits;

public class BatchColumn
{
	protected Object mLock;
	protected String mLongName;
	protected String mShortName;
	protected BaseUnits mUnits;
	protected Batch mBatch;

	public BatchColumn(String shortName, String longName, BaseUnits units, Batch batch)
	{
		mLock = new Object();

		mShortName = shortName;
		mLongName = longName;
		// Stores a clone, so later changes to the caller's units object do not reach this column.
		mUnits = (BaseUnits)units.clone();
		mBatch = batch;
	}

	public String getLongName()
	{
		synchronized (mLock)
		{
			return mLongName;
		}
	}

	public String getShortName()
	{
		synchronized (mLock)
		{
			return mShortName;
		}
	}

	/**
	 * Each call returns a fresh clone set up for the owning batch, so callers can change it
	 * without altering the stored prototype.
	 */
	public BaseUnits getUnits()
	{
		synchronized (mLock)
		{
			BaseUnits copy = (BaseUnits)mUnits.clone();
			copy.setupForBatch(mBatch);
			return copy;
		}
	}

	public Class<? extends BaseUnits> getUnitType()
	{
		synchronized (mLock)
		{
			//noinspection unchecked
			return (Class<? extends BaseUnits>)mUnits.getClass();
		}
	}
}
