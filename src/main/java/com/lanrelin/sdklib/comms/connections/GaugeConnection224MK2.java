/*
 * Connects to a Lanrelin 224/2 gauge, adding live readings to a profile live batch and downloading
 * stored batches as profile batches. threadStart builds the interface every other method uses, so
 * it runs first. startCommsMode fetches the gauge details that requestBatchDownload copies into
 * each batch; until then they are null and batches get no gauge type or ID. While a batch
 * downloads, a counter tallies readings per side, and a side with none has its calibration
 * disabled.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.CalibrationInfo;
import com.lanrelin.sdklib.data.batch.CalibrationSideCounter;
import com.lanrelin.sdklib.data.batch.ProfileBatch;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Live and batch connection for the Lanrelin 224/2. Readings go to profile batches.
 */
public class GaugeConnection224MK2 extends GaugeConnection {

	private static final String GAUGE_TYPE_NAME = "Lanrelin 224/2"; 
	private static final int READ_READING_TIMEOUT = 1000;
	
	private GaugeInterface224MK2 mInterface;
	private GaugeInterface224MK2.LiveReading mReading = new GaugeInterface224MK2.LiveReading();
	private GaugeConnectionDetails mGaugeDetails = null;	
	
	public GaugeConnection224MK2(GaugeConnectionInfo connectionInfo) {
		super(connectionInfo);
	}

	@Override
	protected void threadStart() {
		mInterface = new GaugeInterface224MK2(mInputStream, mOutputStream);
	}

	/**
	 * @see com.lanrelin.sdklib.comms.connections.GaugeConnection#idleReading()
	 */
	@Override
	protected void idleReading() throws IOException {
		super.idleReading();
		
		Batch liveBatch = this.getLiveBatch();
		
		if ((liveBatch == null) ||
			!(liveBatch instanceof ProfileBatch))
		{
			return;
		}
		
		// Only a successful read within the one-second timeout, with mAskedContinueCollect false,
		// is stored; its value is converted through column 0's units from the gauge-reported unit
		// and tagged with the gauge's side.
		if (mInterface.readReading(READ_READING_TIMEOUT, mReading) && !mAskedContinueCollect)
		{
			// We have a valid reading
			liveBatch.addReading(new double[]{liveBatch.getColumn(0).getUnits().getStoreUnit().convert(liveBatch.getColumn(0).getUnits(), mReading.getUnit(), mReading.getValue(), false)}, null, mReading.getSide());
			
			updateSubBatch(liveBatch);
			liveBatch.doSave();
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
		
		CommsModeCommand cmd = (CommsModeCommand)command;
		
		mInterface.switchToReadingMode();
		// The details returned by the batch-mode switch are kept for downloads; the command gets a
		// clone rather than the field itself.
		mGaugeDetails = mInterface.switchToBatchMode();	

		cmd.setDetails((GaugeConnectionDetails)mGaugeDetails.clone());
	}
	
	@Override
	protected void requestBatchList(Command command) throws IOException {
		super.requestBatchList(command);

		BatchListCommand cmd = (BatchListCommand)command;
		
		ArrayList<GaugeConnectionBatch> batches = cmd.getBatches();
		
		// Read the batch list from the gauge
		batches.clear();
		mInterface.requestBatchList();
		while (true)
		{
			GaugeConnectionBatch batch = new GaugeConnectionBatch();
			// The list ends at the first item readBatchItem cannot read; each item gets its own
			// GaugeConnectionBatch.
			if (mInterface.readBatchItem(batch))
			{
				batches.add(batch);				
			}
			else
			{
				break;
			}
		}
	}

	@Override
	protected void requestBatchDownload(Command command) throws IOException {
		super.requestBatchDownload(command);

		BatchDownloadCommand cmd = (BatchDownloadCommand)command;
		
		for (GaugeConnectionBatch connectionBatch : cmd.getBatchesToDownload())
		{
			ProfileBatch newBatch = new ProfileBatch();
	
			if (mGaugeDetails != null)
			{
				newBatch.setGaugeType(GAUGE_TYPE_NAME);
				newBatch.setGaugeId(mGaugeDetails.getGaugeId());
			}
				
			newBatch.setOriginalID(connectionBatch.getName());
			
			mInterface.readBatchHeader(connectionBatch.getSlot(), newBatch);
			
			mInterface.requestBatchReadings(connectionBatch.getSlot());
			
			GaugeInterface224MK2.PacketItemBuilder224MK2 readingBuilder = new GaugeInterface224MK2.PacketItemBuilder224MK2();
				
			// Fresh for each batch, so side counts from one download never carry into the next.
			CalibrationSideCounter sideCount = new CalibrationSideCounter();
			
			// Besides filling newBatch, each packet updates sideCount; an interrupt caught in the
			// 10 ms pause sets the flag again so the next pass stops.
			while (mInterface.readReadingPacket(readingBuilder, newBatch, sideCount))
			{				
				if (isInterrupted() || command.isCancelled())
				{
					break;
				}
				
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					interrupt();
				}
			}
			
			// A batch with no readings at all meets both checks and ends with both sides'
			// calibration disabled; the info is written back with setCalibrationInfo rather than
			// relying on the fetched object being stored in the batch.
			if (sideCount.getSide0Count() == 0)
			{
				// This is a side 2 only tile, so disable side 1
				CalibrationInfo info = newBatch.getCalibrationInfo(0);
				info.setEnabled(false);
				newBatch.setCalibrationInfo(0, info);
			}
			
			if (sideCount.getSide1Count() == 0)
			{
				// This is a side 1 only tile, so disable side 2
				CalibrationInfo info = newBatch.getCalibrationInfo(1);
				info.setEnabled(false);
				newBatch.setCalibrationInfo(1, info);
			}
			
			// A cancelled download is left out of the result even if readings were read.
			if (!cmd.isCancelled())
			{
				cmd.getDownloadedBatches().add(newBatch);
			}
		}
	}

	@Override
	protected void threadStop() {
		
	}

	@Override
	public Batch createDefaultLiveBatch() {
		return new ProfileBatch();
	}
}
