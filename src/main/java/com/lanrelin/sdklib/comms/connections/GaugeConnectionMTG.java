/*
 * Drives an MTG-family ultrasonic gauge over the streams the base connection supplies, handing all
 * protocol work to a GaugeInterfaceMTG that threadStart creates. While idle, idleReading polls the
 * gauge for a live reading and stores it in the current thickness or velocity batch, either by
 * appending it or by writing it into a selected grid cell. The overridden command hooks turn
 * batching on and record the gauge details when comms mode starts, and turn batching off when the
 * connection goes idle or stops. They also list the gauge's batches and download each one into a
 * new typed batch stamped with the gauge model and ids. mInterface and mLiveReading are shared by
 * these hooks and by the nested commands, so threadStart must run before any of them.
 */
package com.lanrelin.sdklib.comms.connections;

import android.os.Handler;

import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingLiveMTG;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.MaterialThicknessBatch;
import com.lanrelin.sdklib.data.batch.MaterialVelocityBatch;
import com.lanrelin.sdklib.data.batch.UltrasonicBatch;
import com.lanrelin.sdklib.file.MaterialThicknessBatchFile;
import com.lanrelin.sdklib.file.MaterialVelocityBatchFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Class for the bluetooth connection to a MTG gauge.
 */
public class GaugeConnectionMTG extends GaugeConnection
{		
    /** Model Code for MTG2 gauge. */
    private static final int BuildCodeMTG2 = 34306;
    /** Model Code for MTG4 gauge. */
    private static final int BuildCodeMTG4 = 34307;
    /** Model Code for MTG6 gauge. */
    private static final int BuildCodeMTG6 = 34308;
    /** Model Code for MTG8 gauge. */
    private static final int BuildCodeMTG8 = 34309;
    /** Model Code for PTG6 gauge. */
    private static final int BuildCodePTG6 = 34340;
    /** Model Code for PTG8 gauge. */
    private static final int BuildCodePTG8 = 34341;	
    /** Model Code for 204 gauge. */
    private static final int BuildCode204  = 34357;	
    /** Model Code for 304 gauge. */
    private static final int BuildCode304  = 34373;	
    /** Model Code for 307 gauge. */
    private static final int BuildCode307  = 34389;	
        
    /**
     * Set by startCommsMode. requestBatchDownload stamps the gauge type and ids only when this is
     * non-null, so a download made before comms mode carries no gauge identity.
     */
    private GaugeConnectionDetails mGaugeDetails = null;
    
    /** Reading taken from gauge when connected. */
    private BatchReadingLiveMTG mLiveReading = new BatchReadingLiveMTG();
    /**
     * Null until threadStart builds it from the base class streams, so every hook and nested
     * command that uses it depends on threadStart having run first.
     */
    private GaugeInterfaceMTG mInterface;

    private static final int READ_READING_TIMEOUT = 1000;
    
    /**
     * Communication with Gauge Constructor.
     * @param connectionInfo - Connection Info.
     */
    public GaugeConnectionMTG(GaugeConnectionInfo connectionInfo) {
        super(connectionInfo);
    }
    
    @Override
    protected void threadStart() {
        mInterface = new GaugeInterfaceMTG(mInputStream, mOutputStream);
        // A low status byte of 0xFF means no reading is pending. (short)-1 & 0x00FF gives 0xFF, so
        // the first idleReading pass asks the gauge for a fresh reading.
        mLiveReading.setStatus((short) -1);
    }
       
    @Override
    protected void idleReading() throws IOException {
        
        // Perform the inherited reading taking.
        super.idleReading();
        
        // Acquire basic information about the ultrasonic batch format.
        Batch currentBatch = getLiveBatch();
        // Only thickness batches count as MPS here. Velocity batches also pass the check below but
        // accept a different measurement mode.
        boolean isMPS = currentBatch instanceof MaterialThicknessBatch;
        if(isMPS || currentBatch instanceof MaterialVelocityBatch)
        {
            // Only the low byte is compared, so a status such as 0x01FF still counts as no
            // reading.
            int status = mLiveReading.getStatus() & 0x00FF;
            if(status == 0x00FF)
            {
                try {
            		// If the thread is interrupted during this pause, the interrupt is rethrown as
            		// an IOException, which ends the current idle pass.
            		Thread.sleep(150);
            	} catch (InterruptedException e) {
            		throw new IOException("");
            	}

                // The status is read again after this call because the result arrives through
                // mLiveReading.
                mInterface.readReading(READ_READING_TIMEOUT, mLiveReading);
            }            
            
            // Check if a reading was recevied.
            status = mLiveReading.getStatus() & 0x00FF;
            // While mAskedContinueCollect is set, the status is not reset. The same reading is
            // then reconsidered on the next pass without polling the gauge again.
            if(status != 0x00FF && !mAskedContinueCollect)
            {
            	// Values are ordered as the reading, the scan minimum and the scan maximum, and
            	// they are copied by column index further down.
            	double[] reading = new double[3];
            	reading[0] = mLiveReading.getReading();
            	reading[1] = mLiveReading.getScanMin();
            	reading[2] = mLiveReading.getScanMax();
            	
            	/* Only add the reading if the measurement mode matches the batch type. */
            	boolean singleTaken = (isMPS && (mLiveReading.getMeasurementMode() == 1 ||
            			                         mLiveReading.getMeasurementMode() == 0 ||
            			                         mLiveReading.getMeasurementMode() == 3 ||
            			                         mLiveReading.getMeasurementMode() == 4)) ||
            			        (currentBatch instanceof MaterialVelocityBatch && mLiveReading.getMeasurementMode() == 2);
            	            	
            	// Mode codes map to type labels: 1 gives EE, 0 gives PE, 3 gives IE and 4 gives
            	// PLAS. Any other mode, including 2 for velocity, gives an empty label.
            	String type = mLiveReading.getMeasurementMode() == 1 ?
            			"EE" :
            			mLiveReading.getMeasurementMode() == 0 ?
            			"PE" :
            			mLiveReading.getMeasurementMode() == 3 ?
            			"IE" :
            			mLiveReading.getMeasurementMode() == 4 ?
            			"PLAS" : "";
            	
            	// Reset the status so we take another reading.
            	mLiveReading.setStatus((short)-1);
                // A reading whose mode does not match the batch type is dropped here after the
                // status reset, so it is used up without being stored.
                if(singleTaken)
                {
                    // Grid batch consideration for Thickness
                    if(currentBatch.getBatchGridColumns() > 0 && currentBatch.getBatchGridRows() > 0)
                    {
                    	// A grid batch writes to the selected cell. When the selection is -1,
                    	// meaning none, it writes to the cell just after the valid readings.
                    	int index = currentBatch.getSelectedNumber();
                    	if(index == -1)
                    	{
                    		index = currentBatch.getValidCount();
                    	}
                    	
                    	// All-NaN placeholder used to pad the grid up to the target cell.
                    	double[] addExtraReading = new double[3] ;
                    	addExtraReading[0] = Double.NaN ;
                    	addExtraReading[1] = Double.NaN ;
                    	addExtraReading[2] = Double.NaN ;
                    	
                    	// Pads the batch until the target index exists, but never past rows times
                    	// columns. If each addition raises the valid count by one, a 3 by 2 grid
                    	// with 2 valid readings and an index of 4 receives three placeholders,
                    	// leaving the count at 5.
                    	while(currentBatch.getValidCount() <= index && currentBatch.getValidCount() < currentBatch.getBatchGridColumns() * currentBatch.getBatchGridRows())
                    	{
                    		currentBatch.addReading(new Date(), addExtraReading, NativeReading.READING_MASK_INCLUDED, null);
                    	}
                    	
                    	// The write below happens only when this row lies within 0 to
                    	// getRowCount() minus 1.
                    	int row = currentBatch.getRowForValid(index);

                        if(row >= 0 && row < currentBatch.getRowCount())
                        {
                        	NativeReading readingToAppend = currentBatch.allocateReading();
                            
                            // Loads the existing reading so that the fields not overwritten below
                            // keep their values.
                            currentBatch.getReading(row, readingToAppend);
                            
                            for(int i = 0; i < currentBatch.getColumnCount(); i++)
                            {
                            	 readingToAppend.setValue(i, reading[i]);
                            }
                            readingToAppend.setType(type);
                            // Marks the cell as edited by setting its modified count one above the
                            // batch's current value.
                            readingToAppend.setModified(currentBatch.getReadingModified() + 1);
                            currentBatch.updateReading(row, readingToAppend);
                                
                            currentBatch.updateColumnsForReading(reading);
                            
                            updateSubBatch(currentBatch);
                            currentBatch.doSave();

                            // Advances the selection so the next reading fills the following cell.
                            currentBatch.nextSelectedNumber();
                        }
                    }
                    else
                    {
                        // A non-grid batch simply appends a time-stamped reading with its mode
                        // label.
                        currentBatch.addReading(new Date(), reading, NativeReading.READING_MASK_INCLUDED, type, null);
                        currentBatch.updateColumnsForReading(reading);
                    
                        updateSubBatch(currentBatch);
                        currentBatch.doSave();
                    }
                }
            }
        }
    }

    @Override
    protected void startCommsMode(Command command) throws IOException {
        super.startCommsMode(command);
        CommsModeCommand commsMode = (CommsModeCommand)command;

        // Batching is turned on before the details are read, so both happen at the start of comms
        // mode.
        mInterface.enableBatching();
        
        // Acquire the gauge details.
        mGaugeDetails = mInterface.getGaugeDetails();
        // The command receives a clone, so a caller cannot alter the stored details that later
        // downloads use.
        commsMode.setDetails((GaugeConnectionDetails)mGaugeDetails.clone());
    }

    @Override
    protected void startIdle(int state) throws IOException {
        super.startIdle(state);        

        // Turn off batching on the gauge.
        try {
            // Only RuntimeException is swallowed, so a failure to turn off batching does not stop
            // the connection going idle. An IOException still propagates.
            mInterface.disableBatching();
        }catch (RuntimeException e) {
            // Just as long as we are trying to turn off the gauge.
        }
    }

    @Override
    protected void requestBatchList(Command command) throws IOException {
        super.requestBatchList(command);
        BatchListCommand listCommand = (BatchListCommand)command;
        ArrayList<GaugeConnectionBatch> list = listCommand.getBatches();
        // Cleared first so the command holds only the batches the gauge reports now.
        list.clear();

        // Request the gauge batch list.
        list.addAll(mInterface.readBatchList());
    }

    @Override
    protected void requestBatchDownload(Command command) throws IOException {
        super.requestBatchDownload(command);
        BatchDownloadCommand downloadCommand = (BatchDownloadCommand)command;

        // Start downloading each of the batches.
        for(GaugeConnectionBatch connBatch : downloadCommand.getBatchesToDownload())
        {
            // Acquire the batch information.
            BatchDescriptor batchDescriptor = (BatchDescriptor)connBatch.getData();
            // The batch data type code picks the batch class. An unknown code throws, which aborts
            // every batch not yet downloaded, while batches already added stay in the downloaded
            // list.
            UltrasonicBatch newBatch = null;
            
            // Acquire the new batch to populate.
            switch(batchDescriptor.getBatchDataType())
            {
                case 1073:{
                    newBatch = new MaterialThicknessBatch();
                    MaterialThicknessBatchFile.getExtension();
                    break;
                }
                case 1329:{
                    newBatch = new MaterialVelocityBatch();                
                    MaterialVelocityBatchFile.getExtension();
                    break;
                }
                default:{
                    throw new RuntimeException("Batch Type is invalid.");
                }
            }
                         
            // Fill in the batch information into the batch object.
            if(mGaugeDetails != null)
            {
                // An unrecognised model code leaves the gauge type unset, but the ids below are
                // still copied.
                switch(mGaugeDetails.getGaugeCode()) {
                    case BuildCodeMTG2 : {
                        newBatch.setGaugeType("Lanrelin MTG2");
                        break;
                    }
                    case BuildCodeMTG4 : {
                        newBatch.setGaugeType("Lanrelin MTG4");
                        break;
                    }
                    case BuildCodeMTG6 : {
                        newBatch.setGaugeType("Lanrelin MTG6");
                        break;
                    }
                    case BuildCodeMTG8 : {
                        newBatch.setGaugeType("Lanrelin MTG8");
                        break;
                    }
                    case BuildCodePTG6 : {
                        newBatch.setGaugeType("Lanrelin PTG6");
                        break;
                    }
                    case BuildCodePTG8 : {
                        newBatch.setGaugeType("Lanrelin PTG8");
                        break;
                    }
                    case BuildCode204 : {
                        newBatch.setGaugeType("Lanrelin 204");
                        break;
                    }
                    case BuildCode304 : {
                        newBatch.setGaugeType("Lanrelin 304");
                        break;
                    }
                    case BuildCode307 : {
                        newBatch.setGaugeType("Lanrelin 307");
                        break;
                    }
                default:{
                    break;
                    }
                }
                
              newBatch.setGaugeId(mGaugeDetails.getGaugeId());
              newBatch.setGaugePCBId(mGaugeDetails.getGaugePCBId());
            }
            
            // The gauge-side batch name is kept as the batch's original id.
            newBatch.setOriginalID(connBatch.getName());
            newBatch.setHasDateTime(true);


            // Request the batch readings from the gauge.
            try {
                // An interrupt ends the download with an error, so a partly filled batch is never
                // returned.
                mInterface.requestBatchReadings(connBatch, newBatch);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the catch cleared, so code further up the
                // thread can still see it.
                Thread.currentThread().interrupt();
                throw new IOException("Batch download interrupted.", e);
            }
            
            // Default columns are applied only when the download left no visible columns.
            if (newBatch.getVisibleColumns().length == 0)
            	newBatch.setVisibleColumns(newBatch.getDefaultVisibleColumns());
            
            // Add batch unless the download was cancelled.
            if(!downloadCommand.isCancelled()){
                // Cancellation is checked after the batch has been fully read. A cancelled batch
                // is dropped, but the loop still goes on to download the remaining batches.
                downloadCommand.getDownloadedBatches().add(newBatch);
            }
        }
    }
    
    /**
     * Triggers a measurement on the gauge. The reading itself is picked up later by idleReading
     * polling.
     */
    public static class TakeReadingCommand extends Command {

    	public TakeReadingCommand(Handler handler) {
			super(handler);		
		}

		@Override
		public void process(GaugeConnection connection) {			
			// The cast means this command works only on an MTG connection and throws
			// ClassCastException on any other.
			GaugeConnectionMTG mtg = (GaugeConnectionMTG)connection;
			mtg.mInterface.takeReading();			
		}
    	
    }
    
    public static class GetTransducerDetailsCommand extends Command {

    	/**
    	 * Written on the connection's processing thread and read by the caller, hence the
    	 * synchronized accessors. It stays null until process has finished.
    	 */
    	private MTGTransducerDetails mDetails;
    	    	
		public GetTransducerDetailsCommand(Handler handler) {
			super(handler);	
		}
		
		public MTGTransducerDetails getDetails() {
			synchronized (this) {
				return mDetails;
			}
		}
		
		public void setDetails(MTGTransducerDetails details) {
			synchronized (this) {
				mDetails = details;
			}
		}
		
		@Override
		public void process(GaugeConnection connection) {
			GaugeConnectionMTG mtg = (GaugeConnectionMTG)connection;
			
			MTGTransducerDetails td = new MTGTransducerDetails();
			// Both probe fields come from the gauge through the shared interface before the result
			// is published in one step by setDetails.
			td.probeSerial = mtg.mInterface.getProbeSerial();
			td.probeModel = mtg.mInterface.getProbeModel();
			
			setDetails(td);
		}
    	
    }

    @Override
    protected void threadStop() {
        // Each step has its own try block, so a failure to disable batching still lets close run.
        try {
            // Batching is turned off before close. A RuntimeException from disableBatching does
            // not skip close.
            mInterface.disableBatching();
        }catch (RuntimeException e) {
            // Just as long as we are trying to turn off the gauge.
        }
        try {
            mInterface.close();
        }catch (RuntimeException e) {
        }
    }

	@Override
	public Batch createDefaultLiveBatch() {
		// A thickness batch accepts modes 0, 1, 3 and 4 in idleReading and discards velocity
		// readings in mode 2.
		return new MaterialThicknessBatch();
	}
}
