/*
 * Connects to a Lanrelin 224 gauge, adding live readings to a profile live batch and downloading
 * stored batches as profile batches. threadStart builds the interface that every other method
 * uses, so it must run first. startCommsMode fetches the gauge details that requestBatchDownload
 * copies into each batch; until it runs they stay null and downloaded batches get no gauge type or
 * ID. The list and download methods fill lists owned by the command passed in.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.ProfileBatch;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Live and batch connection for the Lanrelin 224. Readings go to profile batches.
 */
public class GaugeConnection224 extends GaugeConnection {
	
	private static final String GAUGE_TYPE_NAME = "Lanrelin 224"; 
	private static final int READ_READING_TIMEOUT = 1000;
	
	private GaugeInterface224 mInterface;
	private GaugeInterface224.LiveReading mReading = new GaugeInterface224.LiveReading();
	private GaugeConnectionDetails mGaugeDetails = null;	

	public GaugeConnection224(GaugeConnectionInfo connectionInfo) {
		super(connectionInfo);
	}

	@Override
	protected void threadStart() {
		mInterface = new GaugeInterface224(mInputStream, mOutputStream);
	}

	/**
	 * @see com.lanrelin.sdklib.comms.connections.GaugeConnection#idleReading()
	 */
	@Override
	protected void idleReading() throws IOException {
		super.idleReading();
		
		Batch liveBatch = this.getLiveBatch();
		
		// Without a ProfileBatch as the live batch, the poll returns without reading the gauge.
		if ((liveBatch == null) ||
			!(liveBatch instanceof ProfileBatch))
		{
			return;
		}
		
		// A reading is stored only when readReading succeeds within the one-second timeout and
		// mAskedContinueCollect is false; the value goes through column 0's unit conversion from
		// the unit the gauge reported, and the gauge's side string is kept with it.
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
		// Items are read until readBatchItem returns false, each into a fresh GaugeConnectionBatch
		// so list entries never share an object.
		while (true)
		{
			GaugeConnectionBatch batch = new GaugeConnectionBatch();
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
			
			GaugeInterface224.PacketItemBuilder224 readingBuilder = new GaugeInterface224.PacketItemBuilder224();
			
			// Each packet adds readings to newBatch; an interrupt caught during the 10 ms pause
			// sets the flag again, so the next pass breaks out.
			while (mInterface.readReadingPacket(readingBuilder, newBatch))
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
			
			// A cancelled download is left out of the result even if some packets were read.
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
