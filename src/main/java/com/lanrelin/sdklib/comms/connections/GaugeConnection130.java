package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessBatch;

import java.io.IOException;
import java.util.ArrayList;

/*
    Extension of the GaugeConnection class to implement the 130 interface hardware dependent functions
 */
public class GaugeConnection130 extends GaugeConnection
{
	/**
	 * Passed to readReading on every idle poll.
	 */
	private static final int READ_READING_TIMEOUT = 1000;
	private static final String GAUGE_TYPE_NAME = "Lanrelin 130";

	private GaugeInterface130 mInterface;
	/**
	 * Reused for every poll and overwritten by each readReading call.
	 */
	private GaugeInterface130.LiveReading mReading = new GaugeInterface130.LiveReading();

	private GaugeConnectionDetails mGaugeDetails = null;

	public GaugeConnection130(GaugeConnectionInfo info)
	{
		super(info);
	}

	@Override
	protected void threadStart()
	{
		// Wraps the streams opened by connectSocket. Every other override here assumes mInterface
		// is set.
		mInterface = new GaugeInterface130(mInputStream, mOutputStream);
	}

	@Override
	protected void idleReading() throws IOException
	{
		super.idleReading();

		Batch activeBatch = getLiveBatch();
		if(activeBatch == null)
			return;

		// Only surface cleanliness batches take live readings. Any other batch type is ignored
		// while idle.
		if(activeBatch instanceof SurfaceCleanlinessBatch)
		{
			try {
				Thread.sleep(250);
			}catch(InterruptedException e){
				e.printStackTrace();
			}

			//if there is a reading waiting for us process it
			if (mInterface.readReading(READ_READING_TIMEOUT, mReading) && !mAskedContinueCollect)
			{
				// Converts the gauge's value and unit into the store unit of column 0, storing a
				// single-value row.
				activeBatch.addReading(new double[] {activeBatch.getColumn(0).getUnits().getStoreUnit().convert(activeBatch.getColumn(0).getUnits(), mReading.getUnit(), mReading.getValue(), false)}
						, null, "");

				//update the collect sub-batches and save
				updateSubBatch(activeBatch);
				// Saved after every reading, not once per session.
				activeBatch.doSave();
			}
		}
	}

	@Override
	protected void startIdle(int newState) throws IOException
	{
		super.startIdle(newState);

		//disable batching on the gauge
		try {
			// A RuntimeException here still leaves the new state recorded. IOException propagates
			// to the caller.
			mInterface.disableBatching();
		}catch(RuntimeException e) {
		}
	}

	@Override
	protected void startCommsMode(Command command) throws IOException
	{
		super.startCommsMode(command);

		//get the command details object
		CommsModeCommand commsCommand = (CommsModeCommand)command;

		//enable batching on the gauge
		mInterface.enableBatching();

		//attempt a model/serial request
		mGaugeDetails = mInterface.getGaugeDetails();
		// A clone is handed out so the caller cannot change the details kept for later downloads.
		commsCommand.setDetails((GaugeConnectionDetails) mGaugeDetails.clone());

	}

	@Override
	protected void requestBatchList(Command command) throws IOException
	{
		super.requestBatchList(command);

		//get the command object
		BatchListCommand batchListCommand = (BatchListCommand)command;

		//remove list of existing detail
		batchListCommand.getBatches().clear();

		//request the batch name list
		ArrayList<GaugeConnectionBatch> batches = mInterface.readBatchList();
		batchListCommand.getBatches().addAll(batches);
	}

	@Override
	protected void requestBatchDownload(Command command) throws IOException
	{
		super.requestBatchDownload(command);

		//get the command object
		BatchDownloadCommand batchDownloadCommand = (BatchDownloadCommand) command;

		//for each batch in the list to download, request
		for(GaugeConnectionBatch gcBatch : batchDownloadCommand.getBatchesToDownload())
		{
			SurfaceCleanlinessBatch batch = new SurfaceCleanlinessBatch();

			//if we have a gauge id for this gauge, set to the batch
			if(mGaugeDetails != null) {
				// Gauge identity is only known after a comms-mode command. Batches downloaded
				// earlier carry no gauge id.
				batch.setGaugeType(GAUGE_TYPE_NAME);
				batch.setGaugeId(mGaugeDetails.getGaugeId());
				batch.setGaugePCBId(mGaugeDetails.getGaugePCBId());
			}

			//writes the existing text name to the batch for reference
			batch.setOriginalID(gcBatch.getName());
			batch.setHasDateTime(true);

			//request the batch readings
			try {
				mInterface.requestBatchReadings(gcBatch, batch);
			}catch(InterruptedException e){
				Thread.currentThread().interrupt();
				return;
			}

			// Cancellation does not stop the loop. Remaining batches are still requested from the
			// gauge but are not added.
			if(!batchDownloadCommand.isCancelled())
				batchDownloadCommand.getDownloadedBatches().add(batch);
		}
	}

	@Override
	protected void threadStop()
	{
		try {
			// Batching is disabled before closing, while the streams are still usable.
			mInterface.disableBatching();
		}catch(RuntimeException e) {
		}
		try {
			//close the interface (closing the streams)
			mInterface.close();
		}catch(RuntimeException e) {
		}
	}

	@Override
	public Batch createDefaultLiveBatch()
	{
		return new SurfaceCleanlinessBatch();
	}
}
