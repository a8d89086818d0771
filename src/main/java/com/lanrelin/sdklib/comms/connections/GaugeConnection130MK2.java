package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntry130MK2.MeasurementMode;
import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.NativeSurfaceCleanlinessReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.ConductivityBatch;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessBatch;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessMode;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessProfileCorrection;
import com.lanrelin.sdklib.file.ConductivityBatchFile;
import com.lanrelin.sdklib.file.SurfaceCleanlinessBatchFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Live connection for Lanrelin 130 Mk2 gauges. Readings are stored only in a surface cleanliness
 * or conductivity live batch, and only when the gauge's measurement mode matches that batch. On a
 * mismatch the gauge is asked to change mode.
 */
public class GaugeConnection130MK2 extends GaugeConnection {

	/**
	 * Gauge codes compared with mGaugeDetails.getGaugeCode(). The profiler code selects the
	 * profile reading path and the "130SSP" type name.
	 */
	public static final int Lanrelin130Mk2BuildsStandard = 22020;
	public static final int Lanrelin130Mk2BuildsTop = 22021;
	public static final int Lanrelin130Mk2BuildsProfiler = 22022;

	private static final int READ_READING_TIMEOUT = 2000;
	
	private GaugeInterface130MK2 mInterface;
	private GaugeInterface130MK2.LiveReading mReading = new GaugeInterface130MK2.LiveReading();
	private GaugeConnectionDetails mGaugeDetails = null;
	
	public GaugeConnection130MK2(GaugeConnectionInfo connectionInfo) {
		super(connectionInfo);
	}

	@Override
	protected void threadStart() {
		mInterface = new GaugeInterface130MK2(mInputStream, mOutputStream);
		// Details are read once per connection thread. idleReading and startCommsMode use them
		// without reading them again.
		mGaugeDetails = mInterface.getGaugeDetails();
	}

	@Override
	protected void idleReading() throws IOException {
		super.idleReading();
		
		Batch liveBatch = this.getLiveBatch();
		
		// With no suitable live batch, any pending mode-change request is dropped, so a new one
		// can be asked once a suitable batch is live.
		if ((liveBatch == null) ||
			!((liveBatch instanceof SurfaceCleanlinessBatch) ||
			  (liveBatch instanceof ConductivityBatch))
		   )
		{
			// Live Batch is null or of the wrong type
			mAskedCalibrationChanged = false;
			return;		
		} 
				
		try{
			// If this pause is interrupted, it is logged and the pass carries on.
			Thread.sleep(250);
		}catch(InterruptedException e1){
			e1.printStackTrace();
		}
		
		// Apply a confirmed calibration change
		if (mAskedCalibrationChanged && mCalibrationChangeResponse.isComplete())
		{
			// Clearing the flag means each confirmed response is applied only once. A refused
			// response (status false) leaves the gauge's mode as it was.
			mCalibrationChangeResponse.setComplete(false);
			if (mCalibrationChangeResponse.isStatus())
			{
				mInterface.setLiveReading(mCalibrationChangeResponse.getMeasurementMode(), mCalibrationChangeResponse.getCleanlinessMode(), mCalibrationChangeResponse.getProfileCorrection());
			}
		}
		
		if (mGaugeDetails.getGaugeCode() == Lanrelin130Mk2BuildsProfiler)
		{
			// The else branch also runs when a reading arrives while mAskedContinueCollect is set.
			// It then checks mReading as this read left it.
			if (mInterface.readProfileReading(READ_READING_TIMEOUT, mReading) && !mAskedContinueCollect)
			{
				// We have a valid reading
				// ---- only readings of the same type will be saved to the batch
				if ((liveBatch instanceof ConductivityBatch) &&
					(mReading.getMeasurementMode() == MeasurementMode.CD))
				{
					// Store a surface cleanness value in a conductivity batch
					NativeSurfaceCleanlinessReading reading = new NativeSurfaceCleanlinessReading(5, liveBatch);
					reading.initialiseSurfaceCleanliness(mReading.getValue());				
				
					liveBatch.addReading(new double[]{reading.getConductivity()}, null, "");
					
					updateSubBatch(liveBatch);
					liveBatch.doSave();
				} 
				else if ((liveBatch instanceof SurfaceCleanlinessBatch) &&  
						  (mReading.getMeasurementMode() == MeasurementMode.SC)	)
				{
					SurfaceCleanlinessBatch surfaceCleanlinessBatch = (SurfaceCleanlinessBatch)liveBatch;
					
					// A reading whose cleanliness mode or profile correction differs from the
					// batch is dropped. No mode change is asked from here.
					if ((surfaceCleanlinessBatch.getSurfaceCleanlinessMode() != mReading.getCleanlinessMode()) || 
						(surfaceCleanlinessBatch.getSurfaceCleanlinessProfileCorrection() != mReading.getProfileCorrection())
					   )
					{
						// Reading settings don't match the batch
						return;
					}
	
					// Store a surface cleanliness value in a surface cleanliness batch
					NativeSurfaceCleanlinessReading reading = (NativeSurfaceCleanlinessReading)liveBatch.allocateReading();
					reading.initialiseSurfaceCleanliness(mReading.getValue());				
										
					liveBatch.addReading(new Date(), NativeReading.READING_MASK_INCLUDED, reading);	
										
					// Now update the column values
					double[] columnValues = new double[liveBatch.getColumnCount()];
					
					for (int j = 0; j < liveBatch.getColumnCount(); j++)
					{
						columnValues[j] = reading.getValue(j);
					}
					
					liveBatch.updateColumnsForReading(columnValues);
					updateSubBatch(liveBatch);
					liveBatch.doSave();					
				} 
			}
			else 
			{
				// Unable to read a profile reading from the gauge
				if ((!mAskedCalibrationChanged) &&
					(mReading.getMeasurementMode() == MeasurementMode.SC) &&
					(liveBatch instanceof ConductivityBatch)
				   )
			    {
					// This is a reading from the other mode (Surface CleanINess instead of Conductity for example)
					// so we change the mode on the gauge
					askCalibrationChange(MeasurementMode.CD, SurfaceCleanlinessMode.Normal, SurfaceCleanlinessProfileCorrection.None);
			    }
				else if ((!mAskedCalibrationChanged) && (liveBatch instanceof SurfaceCleanlinessBatch))
				{
					SurfaceCleanlinessBatch surfaceCleanlinessBatch = (SurfaceCleanlinessBatch)liveBatch;
					
					// If we are already in the correct mode then don't rock the boat!
					// We have either received a reading of the wrong type, or the wrong depth profile
					if ((mReading.getMeasurementMode() == MeasurementMode.SC) &&
						(surfaceCleanlinessBatch.getSurfaceCleanlinessMode() == mReading.getCleanlinessMode()) &&
						(surfaceCleanlinessBatch.getSurfaceCleanlinessProfileCorrection() == mReading.getProfileCorrection())
					   )
					{
						// We are already in the correct mode, so dont rock the boat!!!!
						return;
					}				
					
					// This is a reading from the other mode (Conductivty instead of Surface CleanINess for example)
					// so we change the mode on the gauge			
					askCalibrationChange(MeasurementMode.SC, surfaceCleanlinessBatch.getSurfaceCleanlinessMode(), surfaceCleanlinessBatch.getSurfaceCleanlinessProfileCorrection());
				}
			}
		}
		else
		{
			// Non-profiler builds store only the first value of each reading.
			if (mInterface.readNormalReading(READ_READING_TIMEOUT, mReading) && !mAskedContinueCollect)
			{
				// We have a valid reading
				// ---- only readings of the same type will be saved to the batch
				if (((liveBatch instanceof ConductivityBatch) &&
					 (mReading.getMeasurementMode() == MeasurementMode.CD)) 
				|| 	((liveBatch instanceof SurfaceCleanlinessBatch) &&
					  (mReading.getMeasurementMode() == MeasurementMode.SC))
					)
				{
					liveBatch.addReading(new double[]{mReading.getValue()[0]}, null, "");
					updateSubBatch(liveBatch);
					liveBatch.doSave();
				}
				
				// A mode change is considered only on a pass where no reading was taken.
				return;			
			}

			// This is checked before the mode-switch branches, so an unsupported batch never
			// triggers a change request.
			if ((!mAskedCalibrationChanged) && 
				(liveBatch instanceof SurfaceCleanlinessBatch) &&
				(((SurfaceCleanlinessBatch)liveBatch).getSurfaceCleanlinessMode() != SurfaceCleanlinessMode.Normal))
			{
				// Non-profiler gauges only support the normal cleanliness mode
				batchNotSupported();
			}
			else if( (!mAskedCalibrationChanged) &&
				 	 (mReading.getMeasurementMode() == MeasurementMode.SC) &&
				 	 (liveBatch instanceof ConductivityBatch)
				   )
			{
				// This is a reading from the other mode (Surface CleanINess instead of Conductity for example)
				// so we change the mode on the gauge
				askCalibrationChange(MeasurementMode.CD, SurfaceCleanlinessMode.Normal, SurfaceCleanlinessProfileCorrection.None);
			}
			else if(!mAskedCalibrationChanged &&
					(mReading.getMeasurementMode() == MeasurementMode.CD) &&
					(liveBatch instanceof SurfaceCleanlinessBatch) 
				   )
			{
				// This is a reading from the other mode (Conductity instead of Surface CleanINess for example)
				// so we change the mode on the gauge
				askCalibrationChange(MeasurementMode.SC, SurfaceCleanlinessMode.Normal, SurfaceCleanlinessProfileCorrection.None);				
			}
		}
	}

	@Override
	protected void startIdle(int timeout) throws IOException {
		super.startIdle(timeout);
		
		// Stop logging for idle connections.
		try
		{
			// A RuntimeException here is ignored, so entering idle still completes.
			mInterface.disableBatching();
		}
		catch (RuntimeException ex) { }
	}

	@Override
	protected void startCommsMode(Command command) throws IOException {
		super.startCommsMode(command);
		
		CommsModeCommand cmd = (CommsModeCommand)command;
		
		// Put the gauge into comms mode
		mInterface.enableBatching();
		
		// The caller gets a clone, so changes it makes do not reach this connection's details.
		cmd.setDetails((GaugeConnectionDetails)mGaugeDetails.clone());
	}

	@Override
	protected void requestBatchList(Command command) throws IOException {
		super.requestBatchList(command);
		
		BatchListCommand cmd = (BatchListCommand)command;
		
		ArrayList<GaugeConnectionBatch> batchList = cmd.getBatches();
		
		// Read the batch list from the gauge
		batchList.clear();
		batchList.addAll(mInterface.readBatchList());
	}

	@Override
	protected void requestBatchDownload(Command command) throws IOException {
		super.requestBatchDownload(command);

		BatchDownloadCommand cmd = (BatchDownloadCommand)command;
		
		for (GaugeConnectionBatch connectionBatch : cmd.getBatchesToDownload())
		{
			Batch batch = null;
			
			// Bits 0x600 select the batch type. For example 0x2A5 & 0x600 = 0x200, which is
			// surface cleanliness. The result 0 or 0x600 leaves batch null, and that entry is
			// skipped.
			switch (((BatchDescriptor)connectionBatch.getData()).getBatchDataType() & 0x600)
			{
			case 0x200:
				SurfaceCleanlinessBatch scBatch = new SurfaceCleanlinessBatch();
				batch = scBatch;
				SurfaceCleanlinessBatchFile.getExtension();				
				
				// The scaling limit comes from the gauge and is always enabled for downloaded
				// surface cleanliness batches.
				scBatch.setScalingLimit(mInterface.getMapScaling());
				scBatch.setScalingLimitEnabled(true);
				break;
				
			case 0x400:
				batch = new ConductivityBatch();
				ConductivityBatchFile.getExtension();
				break;
			}

			if (batch != null)
			{
				// Type name and IDs are filled only when gauge details are known.
				if (mGaugeDetails != null)
				{
					// Fill out the gauge information
					switch (mGaugeDetails.getGaugeCode())
					{
					case Lanrelin130Mk2BuildsProfiler:
						batch.setGaugeType("Lanrelin 130SSP");
						break;
						
					case Lanrelin130Mk2BuildsStandard:
						batch.setGaugeType("Lanrelin 130S");
						break;

					case Lanrelin130Mk2BuildsTop:
						batch.setGaugeType("Lanrelin 130T");
						break;
						
					default:
						batch.setGaugeType("Lanrelin 130");
						break;
					}
					
					// Fill out the unique Gauge ID numbers
					batch.setGaugeId(mGaugeDetails.getGaugeId());
					batch.setGaugePCBId(mGaugeDetails.getGaugePCBId());
				}
				
				// Fill out the parsed name
				batch.setOriginalID(connectionBatch.getName());
				
				batch.setHasDateTime(true);
				
				// An interrupted download is not returned, and the download stops there.
				try {
					// Fill out the batch data
					mInterface.requestBatchReadings(connectionBatch, batch);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					return;
				}
				
				// Cancelling does not stop the loop. Later batches are still read from the gauge,
				// then discarded.
				if (!cmd.isCancelled())
				{
					// Return the downloaded batch
					cmd.getDownloadedBatches().add(batch);					
				}
			}
		}
	}

	@Override
	protected void threadStop() {
		// Stop logging for idle connections.
		try
		{
			// Exceptions are ignored, so thread shutdown continues.
			mInterface.disableBatching();
		}
		catch (RuntimeException ex) { }
		try
		{
			mInterface.close();
		}
		catch (RuntimeException ex) { }
	}

	@Override
	public Batch createDefaultLiveBatch() {
		return new SurfaceCleanlinessBatch();
	}

}
