/*
 * Connects to a dry film thickness gauge through the GaugeConnection hooks, storing live readings
 * into the live batch. Normal readings are stored as they arrive. Scan results come as three
 * separate readings (maximum, minimum, mean) that are held in fields until all three are present,
 * then stored together as one row. threadStart and startCommsMode reset the held scan values to
 * NaN, so parts received before either call are never combined with later ones.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessBatch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessCommonBatch;
import com.lanrelin.sdklib.data.units.BaseUnit;

import java.io.IOException;

public class GaugeConnection415 extends GaugeConnection
{
    private static final int READ_READING_TIMEOUT = 1000;

    private GaugeInterface311415 mInterface;

    private GaugeInterface311415.LiveReading mReading = new GaugeInterface311415.LiveReading();
    /**
     * NaN marks a scan part not yet received in the current set.
     */
    private double mScanMax;
    private double mScanMin;
    private double mScanMean;

    private GaugeConnectionDetails mGaugeDetails = null;

    @Override
    protected void threadStart()
    {
        mScanMax = Double.NaN;
        mScanMin = Double.NaN;
        mScanMean  = Double.NaN;

        mInterface = new GaugeInterface311415(mInputStream, mOutputStream);
    }

    @Override
    protected void threadStop()
    {
    }

    public GaugeConnection415(GaugeConnectionInfo connectionDetails)
    {
        super(connectionDetails);
    }

    @Override
    protected void idleReading() throws IOException
    {
        super.idleReading();
        Batch thisBatch = getLiveBatch();
        // Requires a DryFilmThicknessCommonBatch and a reading within the timeout. readReading
        // runs before mAskedContinueCollect is checked, so a reading received while that flag is
        // set is read but not stored.
        if(thisBatch != null && thisBatch instanceof DryFilmThicknessCommonBatch && mInterface.readReading(READ_READING_TIMEOUT, mReading) && !mAskedContinueCollect)
        {
            // Each scan part overwrites its field, so a repeated maximum before the set is
            // complete keeps only the latest value.
            if(mReading.getReadingType() == GaugeInterface311415.LiveReadingTypes311415.ScanMaximum)
                mScanMax = mReading.getValue();
            else if(mReading.getReadingType() == GaugeInterface311415.LiveReadingTypes311415.ScanMinimum)
                mScanMin = mReading.getValue();
            else if(mReading.getReadingType() == GaugeInterface311415.LiveReadingTypes311415.ScanMean)
                mScanMean = mReading.getValue();
            else if(mReading.getReadingType() == GaugeInterface311415.LiveReadingTypes311415.Normal)
            {
                // A normal reading fills only column 0; saveLiveReading pads any further columns
                // with NaN.
                saveLiveReading(thisBatch, new double[]{mReading.getValue()}, mReading.getUnit(), mReading.getSide());

            }

            // Checked after every reading. Once the last of the three parts arrives, the set is
            // stored in the order mean, min, max and the fields are cleared for the next scan. The
            // unit and side come from the reading that completed the set.
            if(!Double.isNaN(mScanMax) && !Double.isNaN(mScanMin) && !Double.isNaN(mScanMean))
            {
                saveLiveReading(thisBatch, new double[]{mScanMean, mScanMin, mScanMax}, mReading.getUnit(), mReading.getSide());
                mScanMax = Double.NaN;
                mScanMin = Double.NaN;
                mScanMean  = Double.NaN;
            }
        }
    }

    @Override
    protected void startIdle(int oldMode) throws IOException
    {
        super.startIdle(oldMode);
        mInterface.switchToReadingMode();
    }

    @Override
    protected void startCommsMode(Command command) throws IOException
    {
        super.startCommsMode(command);

        // Discards any partial scan so it cannot combine with parts received later.
        mScanMax = Double.NaN;
        mScanMin = Double.NaN;
        mScanMean  = Double.NaN;

        CommsModeCommand commsModeCommand = (CommsModeCommand)command;
        mInterface.switchToReadingMode();
        mGaugeDetails = mInterface.switchToBatchMode();
        // The details are kept in mGaugeDetails; the command receives a clone.
        commsModeCommand.setDetails((GaugeConnectionDetails) (mGaugeDetails.clone()));
    }

    /**
     * Converts each value to its column's store unit and fills columns beyond the values with NaN.
     * It then adds the row, updates the sub-batch and saves. Example: with four columns and a scan
     * {mean, min, max}, columns 0 to 2 get converted values and column 3 gets NaN. Values past the
     * column count are ignored.
     */
    private void saveLiveReading(Batch thisBatch, double[] values, BaseUnit unit, String side)
    {
        double[] readingInStore = new double[thisBatch.getColumnCount()];
        for(int i = 0; i < thisBatch.getColumnCount(); i++)
        {
            if(i < values.length)
            {
                readingInStore[i] = thisBatch.getColumn(i).getUnits().getStoreUnit()
                        .convert(thisBatch.getColumn(i).getUnits(),unit,values[i],false);
            }
            else
                readingInStore[i] = Double.NaN;
        }

        thisBatch.addReading(readingInStore, null,side);

        this.updateSubBatch(thisBatch);

        thisBatch.doSave();
    }

    @Override
    public Batch createDefaultLiveBatch()
    {
        // idleReading only stores into a DryFilmThicknessCommonBatch, so this default is what live
        // polling writes to.
        DryFilmThicknessBatch batch = new DryFilmThicknessBatch();
        return batch;
    }

}
