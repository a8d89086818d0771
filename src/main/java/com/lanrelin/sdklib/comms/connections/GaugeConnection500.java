/*
 * Turns a serial link to a dry-film-thickness gauge into batch operations, and feeds live readings
 * into the current live batch. threadStart builds the GaugeInterface500 over the inherited
 * streams, so it must run before any other override, all of which use mInterface. idleReading asks
 * the gauge for a reading only when mLiveReading holds none. It then either writes the reading
 * into the selected grid cell or appends it to the batch. startCommsMode enables batching and
 * caches the gauge details, which requestBatchDownload later stamps onto each downloaded
 * DryFilmThicknessBatch.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingLive500;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessBatch;
import com.lanrelin.sdklib.file.DryFilmThicknessBatchFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class GaugeConnection500 extends GaugeConnection{

	/**
	 * Timeout value passed to every readReading call.
	 */
	private static final int READ_READING_TIMEOUT = 1000;

	private GaugeConnectionDetails mGaugeDetails;
	private GaugeInterface500 mInterface;

	/**
	 * Reused reading buffer; a status whose low byte is 0xFF means no reading is waiting to be
	 * stored.
	 */
	private BatchReadingLive500 mLiveReading;

	public GaugeConnection500(GaugeConnectionInfo data) {
		super(data);
		mGaugeDetails = null;
		mLiveReading = new BatchReadingLive500();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanrelin.sdklib.comms.connections.GaugeConnection#threadStart()
	 */
	@Override
	protected void threadStart() {
		mInterface = new GaugeInterface500(mInputStream, mOutputStream);

		// A status of -1 has low byte 0xFF, so the first idleReading call fetches a reading.
		mLiveReading.setStatus((short) (-1));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanrelin.sdklib.comms.connections.GaugeConnection#idleReading()
	 */
	protected void idleReading() throws IOException {
		super.idleReading();

		Batch mBatch = getLiveBatch();
		if (mBatch != null && mBatch instanceof DryFilmThicknessBatch) {

			// Only ask the gauge for a new reading once the last one has been stored.
			if ((mLiveReading.getStatus() & 0xFF) == 0xFF) {
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					// An interrupt during the pause is reported to the caller as an IOException.
					throw new IOException("");
				}

				mInterface.readReading(READ_READING_TIMEOUT, mLiveReading);
			}

			// While mAskedContinueCollect is set, the status is left alone, so the reading stays
			// pending and no new one is read until the flag clears.
			if ((mLiveReading.getStatus() & 0xFF) != 0xFF && !mAskedContinueCollect) {
				NativeReading reading;
				double[] values = new double[3];
				values[0] = mLiveReading.getReading() * 1000.0;
				values[1] = mLiveReading.getScanMin() * 1000.0;
				values[2] = mLiveReading.getScanMax() * 1000.0;
				// Mark the reading as stored so the next idle pass reads again.
				mLiveReading.setStatus((short) (-1));
				// Grid batch: the reading goes into a chosen cell rather than being appended.
				if (mBatch.getBatchGridColumns() > 0 && mBatch.getBatchGridRows() > 0) {
					int nSelectedNumber = mBatch.getSelectedNumber();
					// -1 means no cell is selected, so the next free cell (index equal to the
					// valid count) is used.
					if (nSelectedNumber == -1) {
						nSelectedNumber = mBatch.getValidCount();
					}

					double[] phantomValues = new double[3];
					phantomValues[0] = Double.NaN;
					phantomValues[1] = Double.NaN;
					phantomValues[2] = Double.NaN;
					// Pads with NaN readings up to the selected cell, capped at the grid size;
					// e.g. a 2x3 grid with 2 valid readings and cell 4 selected adds three
					// placeholders, bringing the count to 5.
					while (mBatch.getValidCount() <= nSelectedNumber
							&& mBatch.getValidCount() < mBatch.getBatchGridColumns() * mBatch.getBatchGridRows()) {
						mBatch.addReading(new Date(), phantomValues, NativeReading.READING_MASK_INCLUDED, null);
					}

					int nReadingIndex = mBatch.getRowForValid(nSelectedNumber);
					// Skips the write when the selected cell maps to no existing row, for example
					// when it lies past the end of the grid.
					if (nReadingIndex >= 0 && nReadingIndex < mBatch.getRowCount()) {
						reading = mBatch.allocateReading();
						mBatch.getReading(nReadingIndex, reading);

						for (int nColIndex = 0; nColIndex < mBatch.getColumnCount(); nColIndex++) {
							reading.setValue(nColIndex, values[nColIndex]);
						}
						reading.setType("");
						// Bumps the modified counter one past the batch's current value.
						reading.setModified(mBatch.getReadingModified() + 1);

						mBatch.updateReading(nReadingIndex, reading);
						mBatch.updateColumnsForReading(values);
						updateSubBatch(mBatch);
						mBatch.doSave();

						// Moves the selection on so the next reading fills the following cell.
						mBatch.nextSelectedNumber();
					}
				}
				else {
					// Plain batch: the reading is appended with the current time.
					mBatch.addReading(new Date(), values, NativeReading.READING_MASK_INCLUDED, "", null);
					mBatch.updateColumnsForReading(values);
					updateSubBatch(mBatch);
					mBatch.doSave();
				}
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanrelin.sdklib.comms.connections.GaugeConnection#startIdle(int)
	 */
	@Override
	protected void startIdle(int reason) throws IOException {
		super.startIdle(reason);

		try{
			// Failures while disabling batching are ignored so that entering idle still completes.
			mInterface.disableBatching();
		}catch(RuntimeException e){}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanrelin.sdklib.comms.connections.GaugeConnection#startCommsMode(
	 * com.lanrelin.sdklib.comms.connections.GaugeConnection.Command)
	 */
	@Override
	protected void startCommsMode(Command data) throws IOException {
		super.startCommsMode(data);

		CommsModeCommand command = (CommsModeCommand) data;

			mInterface.enableBatching();

		// Cached here so that requestBatchDownload can stamp the gauge identity onto downloaded
		// batches.
		mGaugeDetails = mInterface.getGaugeDetails();

		// The command receives a clone, so changes made by its receiver do not reach
		// mGaugeDetails.
		command.setDetails((GaugeConnectionDetails) mGaugeDetails.clone());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanrelin.sdklib.comms.connections.GaugeConnection#requestBatchList
	 * (com.lanrelin.sdklib.comms.connections.GaugeConnection.Command)
	 */
	@Override
	protected void requestBatchList(Command data) throws IOException {
		super.requestBatchList(data);

		BatchListCommand command = (BatchListCommand) data;

		ArrayList<GaugeConnectionBatch> batchList = command.getBatches();
		// Replaces, rather than extends, whatever list the command already held.
		batchList.clear();
		batchList.addAll(mInterface.readBatchList());

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanrelin.sdklib.comms.connections.GaugeConnection#
	 * requestBatchDownload
	 * (com.lanrelin.sdklib.comms.connections.GaugeConnection.Command)
	 */
	@Override
	protected void requestBatchDownload(Command data) throws IOException {
		super.requestBatchDownload(data);

		BatchDownloadCommand command = (BatchDownloadCommand) data;

		for (GaugeConnectionBatch batch : command.getBatchesToDownload()) {

			DryFilmThicknessBatch resultBatch = new DryFilmThicknessBatch();

			DryFilmThicknessBatchFile.getExtension();

			// Gauge identity is set only after a successful startCommsMode; otherwise those fields
			// are left unset.
			if (mGaugeDetails != null) {
				resultBatch.setGaugeType("Lanrelin 500");
				resultBatch.setGaugeId(mGaugeDetails.getGaugeId());
				resultBatch.setGaugePCBId(mGaugeDetails.getGaugePCBId());
			}

			resultBatch.setOriginalID(batch.getName());
			resultBatch.setHasDateTime(true);

			try {
				mInterface.requestBatchReadings(batch, resultBatch);
			} catch (InterruptedException e) {
				// After an interrupt, the partial resultBatch is dropped and the download ends.
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return;
			}


			// A batch that comes back with no visible columns gets the default set.
			if(resultBatch.getVisibleColumns().length == 0){
				resultBatch.setVisibleColumns(resultBatch.getDefaultVisibleColumns());
			}


			// A cancelled command keeps looping through the downloads but stores none of the later
			// results.
			if (!command.isCancelled()) {
				command.getDownloadedBatches().add(resultBatch);
			}

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanrelin.sdklib.comms.connections.GaugeConnection#threadStop()
	 */
	@Override
	protected void threadStop() {
		// Each step has its own try, so close still runs if disabling batching throws.
		try{
			mInterface.disableBatching();
		}catch(RuntimeException e){}
		try{
			mInterface.close();
		}catch(RuntimeException e){}
	}




	/**
	 * Returns the same batch type that idleReading checks for, so live readings are recorded into
	 * it.
	 */
	public Batch createDefaultLiveBatch() {
		DryFilmThicknessBatch batch = new DryFilmThicknessBatch();

		return batch;
	}
}
