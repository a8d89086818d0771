/*
 * Connects to a Lanrelin 311 gauge through the shared GaugeInterface311415, saving live readings
 * into a dry film thickness live batch. Normal readings are saved at once, while scan maximum,
 * minimum and mean readings are held in three fields until all have arrived and are then saved
 * together as one row. threadStart and startCommsMode both clear those fields, so a partial scan
 * never spans a restart or mode change. Every save goes through saveLiveReading, which fits values
 * to the batch's columns.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessBatch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessCommonBatch;
import com.lanrelin.sdklib.data.units.BaseUnit;

import java.io.IOException;

public class GaugeConnection311 extends GaugeConnection {

	private static final int READ_READING_TIMEOUT = 1000;
	
	private GaugeInterface311415 mInterface;
	private GaugeInterface311415.LiveReading mReading = new GaugeInterface311415.LiveReading();
	private GaugeConnectionDetails mGaugeDetails = null;

	/**
	 * NaN marks a scan part not yet received.
	 */
	private double mScanMax;
	private double mScanMin;
	private double mScanMean;
	
	public GaugeConnection311(GaugeConnectionInfo connectionInfo) {
		super(connectionInfo);
	}

	@Override
	protected void threadStart() {
		mScanMax = Double.NaN;
		mScanMin = Double.NaN;
		mScanMean = Double.NaN;
		
		mInterface = new GaugeInterface311415(mInputStream, mOutputStream);
	}

	/**
	 * @see com.lanrelin.sdklib.comms.connections.GaugeConnection#idleReading()
	 */
	@Override
	protected void idleReading() throws IOException {
		super.idleReading();
		
		Batch liveBatch = this.getLiveBatch();
		
		if ((liveBatch == null) ||
			(!(liveBatch instanceof DryFilmThicknessCommonBatch)))
		{
			return;
		}
		
		// Readings are handled only when one arrives within one second and mAskedContinueCollect
		// is false; Normal readings do not clear a scan in progress.
		if (mInterface.readReading(READ_READING_TIMEOUT, mReading) && !mAskedContinueCollect)
		{
			if (mReading.getReadingType() == GaugeInterface311415.LiveReadingTypes311415.ScanMaximum)
			{
				mScanMax = mReading.getValue();
			}
			else if (mReading.getReadingType() == GaugeInterface311415.LiveReadingTypes311415.ScanMinimum)
			{
				mScanMin = mReading.getValue();
			}
			else if (mReading.getReadingType() == GaugeInterface311415.LiveReadingTypes311415.ScanMean)
			{
				mScanMean = mReading.getValue();
			}
			else if (mReading.getReadingType() == GaugeInterface311415.LiveReadingTypes311415.Normal)
			{
				// We have a valid reading
				this.saveLiveReading(liveBatch, new double[] { mReading.getValue() }, mReading.getUnit(), mReading.getSide());
			}
			
			// Checked after every handled reading, so the row is saved when the last of the three
			// parts arrives, using that reading's unit and side; columns are ordered mean, min,
			// max.
			if (!Double.isNaN(mScanMax) && !Double.isNaN(mScanMin) && !Double.isNaN(mScanMean))
			{
				// We have a full scan reading
				this.saveLiveReading(liveBatch, new double[] { mScanMean, mScanMin, mScanMax }, mReading.getUnit(), mReading.getSide());
				
				// Reset scan readings
				mScanMax = Double.NaN;
				mScanMin = Double.NaN;
				mScanMean = Double.NaN;
			}
		}
	}

	@Override
	protected void startIdle(int timeout) throws IOException {
		super.startIdle(timeout);
		
		mInterface.switchToReadingMode();
	}
	
	@Override
	protected void startCommsMode(Command command) throws IOException {
		super.startCommsMode(command);
		
		// Clearing here drops any scan parts left from live reading before batch mode.
		mScanMax = Double.NaN;
		mScanMin = Double.NaN;
		mScanMean = Double.NaN;
		
		CommsModeCommand cmd = (CommsModeCommand)command;
		
		mInterface.switchToReadingMode();
		
		mGaugeDetails = mInterface.switchToBatchMode();
		cmd.setDetails((GaugeConnectionDetails)mGaugeDetails.clone());		
	}

	private void saveLiveReading(Batch liveBatch, double[] readings, BaseUnit sourceUnit, String side)
	{
		double[] values = new double[liveBatch.getColumnCount()];
		
		for (int i = 0; i < liveBatch.getColumnCount(); i++)
		{
			// Readings beyond the column count are dropped and missing ones become NaN: a Normal
			// reading in a three-column batch gives [value, NaN, NaN], while a scan in a
			// one-column batch keeps only the mean.
			if (i < readings.length)
			{
				values[i] = liveBatch.getColumn(i).getUnits().getStoreUnit().convert(liveBatch.getColumn(i).getUnits(), sourceUnit, readings[i], false);
			}
			else
			{
				values[i] = Double.NaN;
			}
		}
		
		liveBatch.addReading(values, null, side);
		
		updateSubBatch(liveBatch);
		liveBatch.doSave();			
	}
	
	@Override
	protected void threadStop() {
		
	}

	@Override
	public Batch createDefaultLiveBatch() {
		return new DryFilmThicknessBatch();
	}

}
