/*
 * Connects to a dry film thickness gauge through the GaugeConnection hooks, covering live
 * readings, batch listing and batch download. Normal live readings are stored one per row. Scan
 * maximum, minimum and mean arrive separately and are held in fields until all three are set, then
 * stored together as one row. Downloads build one DryFilmThicknessBatch per requested slot. A
 * CalibrationSideCounter filled while packets are read decides which sides keep their calibration
 * info. Details stored by startCommsMode supply the gauge type and id set on downloaded batches.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.CalibrationInfo;
import com.lanrelin.sdklib.data.batch.CalibrationSideCounter;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessBatch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessCommonBatch;
import com.lanrelin.sdklib.data.units.BaseUnit;

import java.io.IOException;
import java.util.ArrayList;

public class GaugeConnection456MK4 extends GaugeConnection {
    private static final int READ_READING_TIMEOUT = 1000;

    private GaugeInterface456MK4 mInterface;

    private final static String GAUGE_TYPE_NAME = "Lanrelin 456/4";

    private GaugeInterface456MK4.LiveReading mReading = new GaugeInterface456MK4.LiveReading();
    /**
     * NaN marks a scan part not yet received in the current set.
     */
    private double mScanMax;
    private double mScanMin;
    private double mScanMean;

    private GaugeConnectionDetails mGaugeDetails = null;

    @Override
    protected void threadStart() {
        mScanMax = Double.NaN;
        mScanMin = Double.NaN;
        mScanMean = Double.NaN;

        mInterface = new GaugeInterface456MK4(mInputStream, mOutputStream);
    }

    @Override
    protected void threadStop() {
    }

    public GaugeConnection456MK4(GaugeConnectionInfo connectionDetails) {
        super(connectionDetails);
    }

    @Override
    protected void idleReading() throws IOException {
        super.idleReading();
        Batch thisBatch = getLiveBatch();
        // Needs a DryFilmThicknessCommonBatch and a reading within the timeout. readReading runs
        // before mAskedContinueCollect is checked, so a reading received while that flag is set is
        // read but not stored.
        if (thisBatch != null && thisBatch instanceof DryFilmThicknessCommonBatch && mInterface.readReading(READ_READING_TIMEOUT, mReading) && !mAskedContinueCollect) {
            // Each scan part overwrites its field, so a repeated part before the set completes
            // keeps only the latest value.
            if (mReading.getReadingType() == GaugeInterface456MK4.LiveReadingTypes456MK4.ScanMaximum)
                mScanMax = mReading.getValue();
            else if (mReading.getReadingType() == GaugeInterface456MK4.LiveReadingTypes456MK4.ScanMinimum)
                mScanMin = mReading.getValue();
            else if (mReading.getReadingType() == GaugeInterface456MK4.LiveReadingTypes456MK4.ScanMean)
                mScanMean = mReading.getValue();
            else if (mReading.getReadingType() == GaugeInterface456MK4.LiveReadingTypes456MK4.Normal) {
                // A normal reading fills column 0 only; saveLiveReading pads the rest with NaN.
                saveLiveReading(thisBatch, new double[]{mReading.getValue()}, mReading.getUnit(), mReading.getSide());

            }

            // Checked after every reading. When the third part arrives, the set is stored as mean,
            // min, max using the unit and side of that last reading, then cleared.
            if (!Double.isNaN(mScanMax) && !Double.isNaN(mScanMin) && !Double.isNaN(mScanMean)) {
                saveLiveReading(thisBatch, new double[]{mScanMean, mScanMin, mScanMax}, mReading.getUnit(), mReading.getSide());
                mScanMax = Double.NaN;
                mScanMin = Double.NaN;
                mScanMean = Double.NaN;
            }
        }
    }

    @Override
    protected void startIdle(int oldMode) throws IOException {
        super.startIdle(oldMode);
        mInterface.switchToReadingMode();
    }

    @Override
    protected void startCommsMode(Command command) throws IOException {
        super.startCommsMode(command);

        // Discards a partial scan so parts from before comms mode never pair with later ones.
        mScanMax = Double.NaN;
        mScanMin = Double.NaN;
        mScanMean = Double.NaN;

        CommsModeCommand commsModeCommand = (CommsModeCommand) command;
        mInterface.switchToReadingMode();
        // Details are kept for downloads; the command gets a clone.
        mGaugeDetails = mInterface.switchToBatchMode();
        commsModeCommand.setDetails((GaugeConnectionDetails) (mGaugeDetails.clone()));
    }

    @Override
    protected void requestBatchList(Command command) throws IOException {
        super.requestBatchList(command);
        BatchListCommand batchListCommand = (BatchListCommand) command;
        ArrayList<GaugeConnectionBatch> batches = batchListCommand.getBatches();
        // The command's list is cleared and refilled in place.
        batches.clear();

        mInterface.requestBatchList();

        // A fresh object follows each add; the final unfilled one is dropped.
        GaugeConnectionBatch nextBatch = new GaugeConnectionBatch();
        while (mInterface.readBatchItem(nextBatch)) {
            batches.add(nextBatch);
            nextBatch = new GaugeConnectionBatch();
        }
    }

    @Override
    protected void requestBatchDownload(Command command) throws IOException {
        super.requestBatchDownload(command);
        BatchDownloadCommand batchDownloadCommand = (BatchDownloadCommand) command;

        for (GaugeConnectionBatch connectionBatch : batchDownloadCommand.getBatchesToDownload()) {
            // Gauge type and id are set only when comms mode has stored details.
            DryFilmThicknessBatch newBatch = new DryFilmThicknessBatch();
            if (mGaugeDetails != null) {
                newBatch.setGaugeType(GAUGE_TYPE_NAME);
                newBatch.setGaugeId(mGaugeDetails.getGaugeId());
            }
            newBatch.setOriginalID(connectionBatch.getName());
            // The header, including calibration info, is read before the slot's readings are
            // requested.
            mInterface.readBatchHeader(connectionBatch.getSlot(), newBatch);

            mInterface.requestBatchReadings(connectionBatch.getSlot());
            GaugeInterface456MK4.PacketItemBuilder456MK4 builder = new GaugeInterface456MK4.PacketItemBuilder456MK4();
            // Counts readings per calibration side as packets are parsed; the counts decide which
            // sides are disabled below.
            CalibrationSideCounter sideCounter = new CalibrationSideCounter();
            // Reads until readReadingPacket returns false, the thread is interrupted, or the
            // command is cancelled. There is a 10 ms pause between packets.
            while (mInterface.readReadingPacket(builder, newBatch, sideCounter) && !isInterrupted() && !command.isCancelled()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again, since sleep cleared it, so isInterrupted()
                    // ends the loop.
                    interrupt();
                }
            }

            //disable calibration info for sides without readings
            if (sideCounter.getSide0Count() == 0) {
                // The info is fetched, changed and set back, so the batch holds the disabled
                // version whether getCalibrationInfo returns a copy or the stored object.
                CalibrationInfo ci0 = newBatch.getCalibrationInfo(0);
                ci0.setEnabled(false);
                newBatch.setCalibrationInfo(0, ci0);
            }

            // Example: if every reading is on side 0, side 1 counts 0 and only side 1 is disabled.
            // A batch with no readings disables both sides.
            if (sideCounter.getSide1Count() == 0) {
                CalibrationInfo ci1 = newBatch.getCalibrationInfo(1);
                ci1.setEnabled(false);
                newBatch.setCalibrationInfo(1, ci1);
            }

            // A batch read while cancelled is still adjusted above but not added.
            if (!command.isCancelled())
                batchDownloadCommand.getDownloadedBatches().add(newBatch);
        }
    }

    @Override
    public Batch createDefaultLiveBatch() {
        DryFilmThicknessBatch batch = new DryFilmThicknessBatch();
        return batch;
    }

    /**
     * Converts each value to its column's store unit and pads columns beyond the values with NaN.
     * It then adds the row and updates the columns, the sub-batch and the save. Example: three
     * columns and a normal reading {v} give {converted v, NaN, NaN}.
     */
    private void saveLiveReading(Batch thisBatch, double[] values, BaseUnit unit, String side) {
        double[] readingInStore = new double[thisBatch.getColumnCount()];
        for (int i = 0; i < thisBatch.getColumnCount(); i++) {
            if (i < values.length) {
                readingInStore[i] = thisBatch.getColumn(i).getUnits().getStoreUnit()
                        .convert(thisBatch.getColumn(i).getUnits(), unit, values[i], false);
            } else
                readingInStore[i] = Double.NaN;
        }

        thisBatch.addReading(readingInStore, null, side);
        // The columns are updated with the converted row, so they see store-unit values including
        // the NaN padding.
        thisBatch.updateColumnsForReading(readingInStore);

        this.updateSubBatch(thisBatch);

        thisBatch.doSave();
    }
}
