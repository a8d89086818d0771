/*
 * Connects to an appearance gauge through the GaugeConnection hooks. A live poll can return
 * several rows; they are queued in mReadings and stored one per idleReading call, and the gauge is
 * only polled again once the queue is empty. Comms mode turns batching on and queries gauge
 * details. Idle turns batching off, and thread stop turns it off and also closes the interface,
 * ignoring runtime exceptions each time. Downloads build one dated AppearanceBatch per requested
 * batch, with gauge ids set when details are known.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.AppearanceBatch;
import com.lanrelin.sdklib.data.batch.Batch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class GaugeConnection480 extends GaugeConnection
{
    private static final int READ_READING_TIMEOUT = 1000;

    private GaugeInterface480 mInterface;

    private final static String GAUGE_TYPE_NAME = "Lanrelin 480";

    /**
     * Rows from the last poll, oldest first; idleReading removes one per call.
     */
    private ArrayList<double[]> mReadings = new ArrayList<>();

    private GaugeConnectionDetails mGaugeDetails = null;

    @Override
    protected void threadStart()
    {
        mInterface = new GaugeInterface480(mInputStream, mOutputStream);
    }

    public GaugeConnection480(GaugeConnectionInfo connectionDetails)
    {
        super(connectionDetails);
    }

    @Override
    protected void idleReading() throws IOException
    {
        super.idleReading();
        Batch thisBatch = getLiveBatch();
        if(thisBatch != null && thisBatch instanceof AppearanceBatch )
        {
            // The 150 ms pause and new poll happen only when the queue is empty, so queued rows
            // are stored without waiting on the gauge.
            if(mReadings.size() == 0)
            {
                try {
                    //give the gauge long enough to respond
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    // An interrupted pause is reported as an IOException with an empty message.
                    throw new IOException("");
                }

                mInterface.readReading(READ_READING_TIMEOUT, mReadings);
            }

            // While mAskedContinueCollect is set, rows stay queued and are stored after it clears.
            if(mReadings.size() > 0 && !mAskedContinueCollect)
            {
                // Rows are taken from the front. Example: a poll yielding three rows stores row 1
                // in that same call, and rows 2 and 3 in the next two calls. The call after that
                // polls again.
                double[] readingValues = mReadings.get(0);
                mReadings.remove(0);
                // Each row is stamped with the current time and the included mask.
                thisBatch.addReading(new Date(), readingValues, NativeReading.READING_MASK_INCLUDED, null);
                thisBatch.updateColumnsForReading(readingValues);
                this.updateSubBatch(thisBatch);
                thisBatch.doSave();
            }
        }
    }

    @Override
    protected void startIdle(int oldMode) throws IOException
    {
        super.startIdle(oldMode);

        // Only RuntimeExceptions are caught, so a failure to disable batching does not stop
        // entering idle.
        try
        {
            mInterface.disableBatching();
        }
        catch (RuntimeException e)
        {
            //runtime exceptions are ignored here
        }
    }

    @Override
    protected void startCommsMode(Command command) throws IOException
    {
        super.startCommsMode(command);
        CommsModeCommand commsModeCommand = (CommsModeCommand)command;
        mInterface.enableBatching();
        // Details come from a separate query here rather than from the mode switch.
        mGaugeDetails = mInterface.getGaugeDetails();
        commsModeCommand.setDetails((GaugeConnectionDetails)(mGaugeDetails.clone()));
    }

    @Override
    protected void requestBatchList(Command command) throws IOException
    {
        super.requestBatchList(command);
        BatchListCommand batchListCommand = (BatchListCommand)command;
        ArrayList<GaugeConnectionBatch> batches = batchListCommand.getBatches();
        batches.clear();

        // The interface returns the whole list in one call; its items are copied into the
        // command's cleared list.
        batches.addAll(mInterface.readBatchList());
    }

    @Override
    protected void requestBatchDownload(Command command) throws IOException
    {
        super.requestBatchDownload(command);
        BatchDownloadCommand batchDownloadCommand = (BatchDownloadCommand)command;

        for ( GaugeConnectionBatch connectionBatch : batchDownloadCommand.getBatchesToDownload())
        {
            AppearanceBatch newBatch = new AppearanceBatch();
            if(mGaugeDetails != null)
            {
                newBatch.setGaugeType(GAUGE_TYPE_NAME);
                newBatch.setGaugeId(mGaugeDetails.getGaugeId());
                newBatch.setGaugePCBId(mGaugeDetails.getGaugePCBId());
            }
            newBatch.setOriginalID(connectionBatch.getName());
            newBatch.setHasDateTime(true);
            try {
                // If interrupted, the trace is printed and the download stops without adding the
                // batch.
                mInterface.requestBatchReadings(connectionBatch, newBatch);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Sets the thread's interrupt flag again, since catching the exception leaves it
                // cleared.
                Thread.currentThread().interrupt();
                return;
            }
            if(!batchDownloadCommand.isCancelled())
                batchDownloadCommand.getDownloadedBatches().add(newBatch);
        }


    }
    @Override
    protected void threadStop()
    {
        try
        {
            // Batching is turned off before closing. Each call has its own try, so a runtime
            // failure in the first still lets close run.
            mInterface.disableBatching();
        }
        catch (RuntimeException e)
        {
            //runtime exceptions are ignored on shutdown
        }
        try
        {
            mInterface.close();
        }
        catch (RuntimeException e)
        {
            //runtime exceptions are ignored on shutdown
        }
    }

    @Override
    public Batch createDefaultLiveBatch()
    {
        // idleReading only stores into an AppearanceBatch, so this default is what live polling
        // writes to.
        AppearanceBatch batch = new AppearanceBatch();
        return batch;
    }

}
