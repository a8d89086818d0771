/*
 * Connects to a climate gauge through the GaugeConnection base class, which calls the hooks
 * overridden here. threadStart builds the protocol interface over the inherited streams, and the
 * reading and batch hooks all use it, so it must run first. idleReading logs live readings into a
 * ClimateBatch at most once per logging interval. The comms-mode, list and download handlers drive
 * the gauge's batch mode. startCommsMode stores the gauge details that requestBatchDownload later
 * stamps on each downloaded batch.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.ClimateBatch;

import java.io.IOException;
import java.util.ArrayList;

public class GaugeConnection319MK3 extends GaugeConnection
{
    private GaugeInterface319MK3 mInterface = null;
    private GaugeConnectionDetails mGaugeDetails = null;

    private final static String GAUGE_TYPE_NAME = "Lanrelin 319/3";

    /**
     * Wall-clock time in milliseconds of the last logging attempt; starting at 0 lets the first
     * check pass as soon as logging is on.
     */
    protected long mLastReadingTime = 0;

    /**
     * Reused for every read; its values only reflect the gauge after readReading has returned
     * true.
     */
    private GaugeInterface319MK3.LiveReading mReading = new GaugeInterface319MK3.LiveReading();

    public GaugeConnection319MK3(GaugeConnectionInfo connectionDetails)
    {
        super(connectionDetails);
    }

    @Override
    protected void threadStart()
    {
        mInterface = new GaugeInterface319MK3(mInputStream, mOutputStream);
    }

    @Override
    protected void threadStop()
    {
    }

    @Override
    protected void idleReading() throws IOException
    {
        super.idleReading();

        //only take a reading once the logging interval has elapsed
        if(isLogging() && System.currentTimeMillis() - mLastReadingTime > mLoggingRate*1000)
        {
            // The timestamp is set before the read, so a failed read or a non-climate live batch
            // still waits a full interval before the next attempt.
            mLastReadingTime = System.currentTimeMillis();
            Batch batch = getLiveBatch();
            // readReading is only called when the live batch is a ClimateBatch, so no gauge
            // traffic happens for other batch types.
            if(batch != null && batch instanceof ClimateBatch && mInterface.readReading(mReading))
            {
                batch.addReading(mReading.getValues(),null,"");
                batch.doSave();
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
        // Reading mode is entered before batch mode. The returned details are kept for downloads,
        // and the command is handed a clone rather than the stored object.
        CommsModeCommand commsModeCommand = (CommsModeCommand)command;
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
        // The command's own list is cleared and refilled in place.
        batches.clear();

        mInterface.requestBatchList();

        // A fresh object is allocated after each add, so no entry is shared. The last one, which
        // readBatchItem did not fill, is dropped.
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
            ClimateBatch newBatch = new ClimateBatch();
            if(mGaugeDetails != null)
            {
                newBatch.setGaugeType(GAUGE_TYPE_NAME);
                newBatch.setGaugeId(mGaugeDetails.getGaugeId());
            }
            newBatch.setOriginalID(connectionBatch.getName());
            // The header is read from the slot before its readings are requested, so batch
            // metadata is set first.
            mInterface.readBatchHeader(connectionBatch.getSlot(), newBatch);

            mInterface.requestBatchReadings(connectionBatch.getSlot());
            GaugeInterface319MK3.PacketItemBuilder319Mk3 builder = new GaugeInterface319MK3.PacketItemBuilder319Mk3();
            // Packets are read until readReadingPacket returns false, the thread is interrupted,
            // or the command is cancelled. There is a 10 ms pause between packets.
            while(mInterface.readReadingPacket(builder, newBatch) && !isInterrupted() && !command.isCancelled())
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    // Sleep clears the interrupt flag when it throws; calling interrupt() sets it
                    // again so isInterrupted() ends the loop on its next check.
                    interrupt();
                }
            }

            // A batch read while the command is cancelled is not added; batches added earlier stay
            // in the list.
            if(!batchDownloadCommand.isCancelled())
                batchDownloadCommand.getDownloadedBatches().add(newBatch);
        }
    }

    @Override
    public Batch createDefaultLiveBatch()
    {
        // An empty ClimateBatch, which is the only batch type idleReading will log into.
        ClimateBatch batch = new ClimateBatch();
        return batch;
    }

}
