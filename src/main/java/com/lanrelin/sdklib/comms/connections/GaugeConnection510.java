/*
 * Drives an adhesion gauge through GaugeInterface510, for both batch download and live pull-off
 * measurements. The batch path mirrors the other gauge connection: comms mode enables batching and
 * caches details, and each listed batch is downloaded into an AdhesionBatch. Live work runs
 * through commands. GetSettingsCommand reads the gauge's live settings. StartMeasurementCommand
 * waits for the motor to rewind, starts a measurement and then polls pull points until the run and
 * its save question are settled. Command fields are read and written under the command's own lock,
 * because another thread reads them while process runs and is told to do so by informHandler.
 */
package com.lanrelin.sdklib.comms.connections;

import android.content.res.Resources;
import android.os.Handler;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.batch.AdhesionBatch;
import com.lanrelin.sdklib.data.batch.Batch;

import java.io.IOException;
import java.util.ArrayList;

public class GaugeConnection510 extends GaugeConnection{
	
	private GaugeConnectionDetails mGaugeDetails;
	private GaugeInterface510 mInterface;

	/**
	 * Gauge type written onto every downloaded batch when details are known.
	 */
	private static final String GAUGE_TYPE_NAME = "Lanrelin 510";
	
	/**
	 * Fetches the gauge's current live settings; the synchronized accessors let another thread
	 * collect them once process has run.
	 */
	public static class GetSettingsCommand extends Command {

		private GaugeInterface510.AdhesionSettings mSettings;
		
		public GetSettingsCommand(Handler handler) {
			super(handler);
		}

		public GaugeInterface510.AdhesionSettings getSettings() {
			synchronized (this) {
				return mSettings;
			}
		}

		public void setSettings(GaugeInterface510.AdhesionSettings mSettings) {
			synchronized (this) {
				this.mSettings = mSettings;
			}
		}

		@Override
		public void process(GaugeConnection connection) {
			setSettings(((GaugeConnection510) connection).mInterface.getLiveSettings());
		}

	}

	/**
	 * Runs one live measurement; the caller polls the getters after each informHandler and steers
	 * the run through setStopMeasurement and setLiveReadingPCState.
	 */
	public static class StartMeasurementCommand extends Command {

		/**
		 * Pull-point values gathered so far; after the first new point it is the same list process
		 * keeps appending to.
		 */
		private ArrayList<Float> mData;
		private GaugeInterface510.AdhesionSettings mSettings;
		/**
		 * The caller's answer to the save-reading question; it is forwarded to the gauge only once
		 * it becomes Accept or Decline.
		 */
		private GaugeInterface510.SaveReadingState mLiveReadingPCState = GaugeInterface510.SaveReadingState.Pending;
		/**
		 * The save-question state as last reported by the gauge.
		 */
		private GaugeInterface510.SaveReadingState mLiveReadingGaugeState = GaugeInterface510.SaveReadingState.Pending;
		private boolean mAllPointsRetrieved;
		/**
		 * Stop request from the caller; each polling loop checks it to end early.
		 */
		private boolean mStopMeasurement;
		private String mError;
		private GaugeInterface510.MeasurementState mMeasurementState = GaugeInterface510.MeasurementState.Running;
		private GaugeInterface510.LiveReading mLiveReading;

		public StartMeasurementCommand(Handler handler,
				GaugeInterface510.AdhesionSettings settings) {
			super(handler);
			mSettings = settings;
		}

		public boolean isStopMeasurement() {
			synchronized (this) {
				return mStopMeasurement;
			}
		}

		public void setStopMeasurement(boolean b) {
			synchronized (this) {
				mStopMeasurement = b;
			}
		}

		public String getError() {
			synchronized (this) {
				return mError;
			}
		}

		public boolean isAllPointsRetrieved() {
			synchronized (this) {
				return mAllPointsRetrieved;
			}
		}

		public void setError(String error) {
			synchronized (this) {
				mError = error;
			}
		}

		public void setAllPointsRetrieved(boolean b) {
			synchronized (this) {
				mAllPointsRetrieved = b;
			}
		}

		public int getDataCount() {
			synchronized (this) {
				if (mData == null) {
					return 0;
				}
				return mData.size();
			}
		}

		public ArrayList<Float> getData() {
			synchronized (this) {
				// Returns a copy, so the caller can iterate while process keeps adding to the
				// shared list.
				return new ArrayList<Float>(mData);
			}
		}

		public void setData(ArrayList<Float> arl) {
			synchronized (this) {
				mData = arl;
			}
		}

		public GaugeInterface510.SaveReadingState getLiveReadingPCState() {
			synchronized (this) {
				return mLiveReadingPCState;
			}
		}

		public void setLiveReadingPCState(GaugeInterface510.SaveReadingState mLiveReadingPCState) {
			synchronized (this) {
				this.mLiveReadingPCState = mLiveReadingPCState;
			}

		}

		public GaugeInterface510.SaveReadingState getLiveReadingGaugeState() {
			synchronized (this) {
				return mLiveReadingGaugeState;
			}
		}

		public void setLiveReadingGaugeState(
				GaugeInterface510.SaveReadingState mLiveReadingGaugeState) {
			synchronized (this) {
				this.mLiveReadingGaugeState = mLiveReadingGaugeState;
			}
		}

		public GaugeInterface510.MeasurementState getMeasurementState() {
			synchronized (this) {
				return mMeasurementState;
			}
		}

		public void setMeasurementState(GaugeInterface510.MeasurementState mMeasurementState) {
			synchronized (this) {
				this.mMeasurementState = mMeasurementState;
			}
		}

		public GaugeInterface510.LiveReading getLiveReading() {
			synchronized (this) {
				return mLiveReading;
			}
		}

		public void setLiveReading(GaugeInterface510.LiveReading mLiveReading) {
			synchronized (this) {
				this.mLiveReading = mLiveReading;
			}
		}

		@Override
		public void process(GaugeConnection connection) {

			GaugeConnection510 connection510 = (GaugeConnection510) connection;

			// The first loop runs only when the gauge is neither Suspended nor Stopped.
			GaugeInterface510.MeasurementState state = connection510.mInterface
					.getCurrentState();
			Resources res = ElcoMasterSDK.getContext().getResources();

			if (state != GaugeInterface510.MeasurementState.Suspended
					&& state != GaugeInterface510.MeasurementState.Stopped) {

				// Wait for the motor to rewind before starting a new measurement.
				do {
					try {
						state = connection510.mInterface.getCurrentState();
						if (state == GaugeInterface510.MeasurementState.Suspended
								|| state == GaugeInterface510.MeasurementState.Stopped) {
							// After the motor settles, a 2000 ms pause comes before the new
							// measurement is started.
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								return;
							}
							break;
						}

						// The wait message is refreshed every 250 ms until the gauge reaches
						// Suspended or Stopped.
						setError(res.getString(R.string.waiting_for_motor_to_rewind));

						if (isStopMeasurement()) {
							// Stopping while waiting is reported as all points retrieved, so
							// callers treat the run as finished.
							setAllPointsRetrieved(true);
							return;
						}

						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							return;
						}

					} finally {
						// In a finally block, so the handler is told on every pass, including on
						// return and break.
						informHandler();
					}

				} while (true);
			}

			setError(null);

			// Settings are sent once, before the start requests, and are not re-sent on retries.
			connection510.mInterface.setLiveSettings(mSettings);

			do {

				try {

					// Start is re-sent every 500 ms until the gauge reports Running; each failed
					// try explains why through setError.
					connection510.mInterface.startMeasurement();

					state = connection510.mInterface.getCurrentState();
					if(state == GaugeInterface510.MeasurementState.Running){
						break;
					}else{
					
					if(state == GaugeInterface510.MeasurementState.Stopped){
						setError(res
								.getString(R.string.please_confirm_reading_on_gauge));
					}else if(state == GaugeInterface510.MeasurementState.Suspended){
						setError(res
								.getString(R.string.motor_is_suspended));

					}
					}

					if (isStopMeasurement()) {
						setAllPointsRetrieved(true);
						return;
					}

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}

				} finally {
					informHandler();
				}

			} while (true);

			// Must be here cause do - while upper.
			setError(null);

			ArrayList<Float> pullPointsData = new ArrayList<>();

			do {
				try {
					if (isStopMeasurement()) {
						// The stop call is repeated on every pass while the stop flag is set.
						connection510.mInterface.stopMeasurement();
					}

					GaugeInterface510.PullPoints points = connection510.mInterface
							.getPoints();

					float[] pointsData = points.getPoints();
					int pullPointNew = 0;
					// Only even indexes are read and NaN entries are skipped; e.g. [1.2, a, NaN,
					// b, 1.5, c] adds 1.2 and 1.5, giving pullPointNew = 2.
					for (int i = 0; i < pointsData.length; i += 2) {
						if (!Float.isNaN(pointsData[i])) {
							// The lock is needed because, after setData, this list is the one
							// getData copies on another thread.
							synchronized (this) {
								pullPointsData.add(pointsData[i]);
							}
							++pullPointNew;
						}
					}

					if (pullPointNew > 0) {
						setData(pullPointsData);
					}

					// The caller's Accept or Decline is passed to the gauge on each pass; a
					// Pending answer is not sent.
					if (getLiveReadingPCState() == GaugeInterface510.SaveReadingState.Decline
							|| getLiveReadingPCState() == GaugeInterface510.SaveReadingState.Accept) {
						connection510.mInterface
								.setLiveReadingQuestionState(getLiveReadingPCState());
					}

					setLiveReadingGaugeState(connection510.mInterface
							.getLiveReadingQuestionState());

					setMeasurementState(points.getMeasurementState());

					GaugeInterface510.LiveReading liveReading = connection510.mInterface.getLiveReading();
					// A NaN live value keeps the last valid reading in place.
					if (!Float.isNaN(liveReading.getValue())) {
						setLiveReading(liveReading);
					}

					if (getMeasurementState() == GaugeInterface510.MeasurementState.Suspended) {
						// A suspended motor aborts the command with an unchecked exception, after
						// the handler is told via the finally block.
						throw new RuntimeException("Motor is suspended");
					}

					// The run counts as complete only when a poll brings no new points and the
					// gauge has stopped.
					if (pullPointNew == 0
							&&
							(
								getMeasurementState() == GaugeInterface510.MeasurementState.Stopped
								||
								getMeasurementState() == GaugeInterface510.MeasurementState.Suspended)) {
						setAllPointsRetrieved(true);
					}
					// Exit needs all points plus either a stop request or a gauge question state
					// of None, Accept or Decline.
					if (isAllPointsRetrieved()
							&& (isStopMeasurement()
									|| getLiveReadingGaugeState() == GaugeInterface510.SaveReadingState.None
									|| getLiveReadingGaugeState() == GaugeInterface510.SaveReadingState.Accept
									|| getLiveReadingGaugeState() == GaugeInterface510.SaveReadingState.Decline)) {
						break;
					}

					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						// An interrupt ends polling instead of failing the command.
						break;
					}

				} finally {
					informHandler();
				}

			} while (true);

		}

	}

	public GaugeConnection510(GaugeConnectionInfo data) {
		super(data);

		mGaugeDetails = null;

	}

	@Override
	protected void threadStart() {
		// Must run before the other overrides, since every one of them uses mInterface.
		mInterface = new GaugeInterface510(mInputStream, mOutputStream);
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
		// For an adhesion live batch, idle only waits 250 ms, because live readings come through
		// StartMeasurementCommand; an interrupt is logged and idle goes on.
		if (mBatch != null && mBatch instanceof AdhesionBatch) {

			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	protected void startIdle(int reason) throws IOException {
		super.startIdle(reason);

		try{
			// Failures while disabling batching are ignored so that entering idle still completes.
			mInterface.disableBatching();
		}catch(RuntimeException e){}
	}

	@Override
	protected void startCommsMode(Command data) throws IOException {
		super.startCommsMode(data);

		CommsModeCommand command = (CommsModeCommand) data;


			mInterface.enableBatching();

		mGaugeDetails = mInterface.getGaugeDetails();

		// The command receives a clone, so changes made by its receiver do not reach
		// mGaugeDetails.
		command.setDetails((GaugeConnectionDetails) mGaugeDetails.clone());
	}

	@Override
	protected void requestBatchList(Command data) throws IOException {
		super.requestBatchList(data);

		BatchListCommand command = (BatchListCommand) data;

		ArrayList<GaugeConnectionBatch> batchList = command.getBatches();
		// Replaces, rather than extends, whatever list the command already held.
		batchList.clear();
		batchList.addAll(mInterface.readBatchList());
	}

	@Override
	protected void requestBatchDownload(Command data) throws IOException {
		super.requestBatchDownload(data);

		BatchDownloadCommand command = (BatchDownloadCommand) data;

		for (GaugeConnectionBatch batch : command.getBatchesToDownload()) {


			AdhesionBatch resultBatch = new AdhesionBatch();

			// Gauge identity is set only once startCommsMode has filled mGaugeDetails.
			if (mGaugeDetails != null) {
				resultBatch.setGaugeType(GAUGE_TYPE_NAME);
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



			// A cancelled command keeps looping but stores none of the later batches.
			if (!command.isCancelled()) {
				command.getDownloadedBatches().add(resultBatch);
			}

		}
	}

	@Override
	protected void threadStop() {
		// Separate try blocks, so close still runs if disabling batching throws.
		try{
			mInterface.disableBatching();}
		catch (RuntimeException e) {

		}
		try{
			mInterface.close();}
		catch (RuntimeException e) {

		}

	}

	@Override
	public Batch createDefaultLiveBatch() {
		AdhesionBatch batch = new AdhesionBatch();

		return batch;
	}

}
