/*
 * Connects to a dry film thickness gauge through the GaugeConnection hooks. idleReading stores
 * each live reading as a single value in the live batch. The comms-mode, batch list and download
 * handlers read stored batches from the gauge. startCommsMode switches the gauge to batch mode and
 * keeps the returned details, which requestBatchDownload uses to set gauge type and id on each
 * batch it builds. mInterface is created in threadStart, so the hooks that talk to the gauge rely
 * on that having run first.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessBatch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessCommonBatch;

import java.io.IOException;
import java.util.ArrayList;

public class GaugeConnection456MK3 extends GaugeConnection
{
    private static final int READ_READING_TIMEOUT = 1000;

    private GaugeInterface456MK3 mInterface;

    private final static String GAUGE_TYPE_NAME = "Lanrelin 456MK3";

    private GaugeInterface456MK3.LiveReading mReading = new GaugeInterface456MK3.LiveReading();
    private GaugeConnectionDetails mGaugeDetails = null;

    @Override
    protected void threadStart()
    {
        mInterface = new GaugeInterface456MK3(mInputStream, mOutputStream);
    }

    @Override
    protected void threadStop()
    {
    }

    public GaugeConnection456MK3(GaugeConnectionInfo connectionDetails)
    {
        super(connectionDetails);
    }

    @Override
    protected void idleReading() throws IOException
    {
        super.idleReading();
        Batch thisBatch = getLiveBatch();
        // Needs a DryFilmThicknessCommonBatch and a reading within the timeout. readReading runs
        // before mAskedContinueCollect is checked, so a reading received while that flag is set is
        // dropped. Only column 0 is filled: the value is converted from the gauge's reported unit
        // to column 0's store unit.
        if(thisBatch != null && thisBatch instanceof DryFilmThicknessCommonBatch && mInterface.readReading(READ_READING_TIMEOUT, mReading) && !mAskedContinueCollect)
        {
            //ensure units match
            thisBatch.addReading(new double[]{thisBatch.getColumn(0).getUnits().getStoreUnit()
                    .convert(thisBatch.getColumn(0).getUnits(),mReading.getUnit(),mReading.getValue(),false)},
                    null ,mReading.getSide());

            this.updateSubBatch(thisBatch);

            thisBatch.doSave();
        }
    }

    @Override
    protected void startIdle(int oldMode) throws IOException
    {
        super.startIdle(oldMode);
        // Returning to idle puts the gauge back in reading mode so idleReading can poll it.
        mInterface.switchToReadingMode();
    }

    @Override
    protected void startCommsMode(Command command) throws IOException
    {
        super.startCommsMode(command);
        CommsModeCommand commsModeCommand = (CommsModeCommand)command;
        // Reading mode is set first, then batch mode. The returned details are kept for downloads,
        // and the command gets a clone rather than the stored object.
        mInterface.switchToReadingMode();
        mGaugeDetails = mInterface.switchToBatchMode();

        commsModeCommand.setDetails((GaugeConnectionDetails)(mGaugeDetails.clone()));
    }

    @Override
    protected void requestBatchList(Command command) throws IOException
    {
        super.requestBatchList(command);
        BatchListCommand batchListCommand = (BatchListCommand)command;
        ArrayList<GaugeConnectionBatch> batches = batchListCommand.getBatches();
        // The command's list is cleared and refilled in place.
        batches.clear();

        mInterface.requestBatchList();

        // A fresh object follows each add, so entries are never shared. The last unfilled one is
        // dropped when readBatchItem returns false.
        GaugeConnectionBatch nextBatch = new GaugeConnectionBatch();
        while(mInterface.readBatchItem(nextBatch))
        {
            batches.add(nextBatch);
            nextBatch = new GaugeConnectionBatch();
        }
    }

    @Override
    protected void requestBatchDownload(Command command) throws IOException
    {
        super.requestBatchDownload(command);
        BatchDownloadCommand batchDownloadCommand = (BatchDownloadCommand)command;

        for ( GaugeConnectionBatch connectionBatch : batchDownloadCommand.getBatchesToDownload())
        {
            // One new batch per requested slot. Gauge type and id are set only if comms mode has
            // already stored details.
            DryFilmThicknessBatch newBatch = new DryFilmThicknessBatch();
            if(mGaugeDetails != null)
            {
                newBatch.setGaugeType(GAUGE_TYPE_NAME);
                newBatch.setGaugeId(mGaugeDetails.getGaugeId());
            }
            newBatch.setOriginalID(connectionBatch.getName());
            // The header is read before readings are requested from the same slot.
            mInterface.readBatchHeader(connectionBatch.getSlot(), newBatch);

            mInterface.requestBatchReadings(connectionBatch.getSlot());
            GaugeInterface456MK3.PacketItemBuilder456MK3 builder = new GaugeInterface456MK3.PacketItemBuilder456MK3();
            // Reads until readReadingPacket returns false, the thread is interrupted, or the
            // command is cancelled. There is a 10 ms pause between packets.
            while(mInterface.readReadingPacket(builder,newBatch) && !isInterrupted() && !command.isCancelled())
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    // Sets the interrupt flag again, since sleep cleared it on throwing, so
                    // isInterrupted() stops the loop.
                    interrupt();
                }
            }

            // A batch read while the command is cancelled is left out; earlier batches stay.
            if(!batchDownloadCommand.isCancelled())
                batchDownloadCommand.getDownloadedBatches().add(newBatch);
        }
    }

    @Override
    public Batch createDefaultLiveBatch()
    {
        // idleReading only writes into a DryFilmThicknessCommonBatch.
        DryFilmThicknessBatch batch = new DryFilmThicknessBatch();
        return batch;
    }

}
