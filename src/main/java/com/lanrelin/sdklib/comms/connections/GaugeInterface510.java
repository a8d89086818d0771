/*
 * Connects to a gauge over one input/output stream pair, controls live adhesion measurements and
 * downloads stored batches into AdhesionBatch objects. The constructor opens two links that share
 * one RawComms: a RemoteComms link on channel 1, through which every live get or set goes as a
 * named variable, and a BatchComms link on channel 0 for stored batches. Nested classes turn the
 * fixed-layout little-endian byte blocks of the variables into typed values and back. A batch
 * download runs in two passes: the first collects floats into mDataEntries, and the second
 * consumes them in order through mDataEntryIndex while it builds readings. close must be the last
 * call on an instance.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntry510;
import com.lanrelin.sdklib.comms.mablethorpe.BatchComms;
import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.comms.mablethorpe.BatchEntry;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingEntry510;
import com.lanrelin.sdklib.comms.mablethorpe.RawComms;
import com.lanrelin.sdklib.comms.mablethorpe.RemoteComms;
import com.lanrelin.sdklib.comms.mablethorpe.Variable;
import com.lanrelin.sdklib.data.NativeAdhesionReading;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.AdhesionBatch;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.file.AdhesionBatchFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GaugeInterface510
{
	// Manage parsing of live readings state into readable state
	public static enum MeasurementState {

		/**
		 * Stopped is also what fromInt returns for any code it does not know.
		 */
		Stopped 	(0),
		Running 	(1),
		Rewind   	(2),
		Hold  		(3),
		Suspended	(4);

		private final int mValue;
		
		private MeasurementState (int value)
		{
			mValue = value;
		} 
		
		/**
		 * Filled once, when the class loads, with each constant's code, so fromInt needs no
		 * search.
		 */
		private static final Map<Integer, MeasurementState> intToTypeMap = new HashMap<Integer, MeasurementState>();
	    static
	    {
	        for (MeasurementState measurementState : MeasurementState.values()) 
	        {
	        	intToTypeMap.put(measurementState.mValue, measurementState);
	        }
	    }

	    /**
	     * The byte is widened with its sign, so (byte)0x80 becomes -128; that code and any other
	     * unmapped one, such as 7, give Stopped rather than null.
	     */
	    public static MeasurementState fromInt(byte value)
	    {
	        MeasurementState entry = intToTypeMap.get((int)value);
	        
	        if (entry == null) 
	        {
	        	entry = Stopped;
	        }
	        
	        return entry;
	    }
	    
	    public byte getValue()
	    {
	    	return (byte)mValue;
	    }
	}
	
	// Manage parsing of pull points state into readable state
	public static class PullPoints
	{
		private MeasurementState mMeasurementState = MeasurementState.Stopped;
		/**
		 * Always 40 samples, which matches the fixed count that fromBytes reads and getBytes
		 * writes.
		 */
		private float[] mPoints = new float[40];
		
		/**
		 * Needs at least 161 bytes: 40 little-endian floats (160 bytes) and then the state byte at
		 * offset 160. A shorter array throws BufferUnderflowException, and bytes past 161 are
		 * ignored.
		 */
		public static PullPoints fromBytes(byte[] data) 
		{
			PullPoints liveReading = new PullPoints();
		
			ByteBuffer bb = ByteBuffer.wrap(data);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			
			for (int ix=0; ix < 40; ix ++)
			{
				liveReading.mPoints[ix] = bb.getFloat();
			}
				
			liveReading.mMeasurementState = MeasurementState.fromInt(bb.get());
			
			return liveReading;
		}
		
		/**
		 * Writes the same 161-byte layout that fromBytes reads, so a round trip keeps the points
		 * and any known state.
		 */
		public byte[] getBytes()
		{
			// 40 floats followed by the state byte
			ByteBuffer bb = ByteBuffer.allocate(40 * 4 + 1);
			bb.order(ByteOrder.LITTLE_ENDIAN);

			for (int ix=0; ix < 40; ix ++)
			{
				bb.putFloat(mPoints[ix]);
			}

			bb.put(mMeasurementState.getValue());
			
	        return bb.array();
		}
		
		/**
		 * Returns the internal array itself, so writes by the caller change this object.
		 */
		public float[] getPoints() { return mPoints; }
		public MeasurementState getMeasurementState() { return mMeasurementState; }
	}
	
	// For conversion of live reading state
	public static enum SaveReadingState
	{
		None 	(0),
		Pending (1),
		Accept  (2),
		Decline (3);

		private final int mValue;
		
		private SaveReadingState (int value)
		{
			mValue =  value;
		} 
		
		private static final Map<Integer, SaveReadingState> intToTypeMap = new HashMap<Integer, SaveReadingState>();
	    static
	    {
	        for (SaveReadingState measurementState : SaveReadingState.values()) 
	        {
	        	intToTypeMap.put(measurementState.mValue, measurementState);
	        }
	    }

	    /**
	     * Unmapped codes give None, in the same way MeasurementState falls back to Stopped.
	     */
	    public static SaveReadingState fromInt(byte value)
	    {
	        SaveReadingState entry = intToTypeMap.get((int)value);
	        
	        if (entry == null) 
	        {
	        	entry = SaveReadingState.None;
	        }
	        
	        return entry;
	    }
	    
	    public byte getValue()
	    {
	    	return (byte)mValue;
	    }
	}
	
	// For conversion live reading data
	public static class LiveReading
	{
		private float mValue;
		private short mStatus;
		private short mDuration;
		
		/**
		 * Layout of 8 bytes: the float value at offset 0, the status short at 4 and the duration
		 * short at 6. Fewer bytes throw BufferUnderflowException.
		 */
		public static LiveReading fromBytes(byte[] data)
		{
			LiveReading liveReading = new LiveReading();
		
			ByteBuffer bb = ByteBuffer.wrap(data);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			
			liveReading.mValue = bb.getFloat();
			liveReading.mStatus = bb.getShort();
			liveReading.mDuration = bb.getShort();
				
			return liveReading;
		}
		
		public byte[] getBytes()
		{
			ByteBuffer bb = ByteBuffer.allocate(8);
			bb.order(ByteOrder.LITTLE_ENDIAN);

			bb.putFloat(mValue);
			bb.putShort(mStatus);
			bb.putShort(mDuration);

			return bb.array();
		}

		public float getValue() { return mValue; }
		public short getStatus() { return mStatus; }
		public short getDuration() { return mDuration; }
	}

	// For conversion of live settings data
	public static class AdhesionSettings
	{
		/**
		 * The limit and the target rate are held as the value times one million; the hold time is
		 * held in milliseconds.
		 */
		private int mLimit;
		private int mTargetRate;
		private int mHoldTime;
		private AdhesionBatch.DollySize mDollySize;
		private boolean mPullToMax;
		private boolean mLimitEnabled;

		/**
		 * Reads 15 bytes: three ints, a dolly-size byte and two flag bytes, where any nonzero flag
		 * byte counts as true.
		 */
		public static AdhesionSettings fromBytes(byte[] data)
		{
			AdhesionSettings adhesionSettings = new AdhesionSettings();
		
			ByteBuffer bb = ByteBuffer.wrap(data);
			bb.order(ByteOrder.LITTLE_ENDIAN);

			adhesionSettings.mLimit = bb.getInt();
			adhesionSettings.mTargetRate = bb.getInt();
			adhesionSettings.mHoldTime = bb.getInt();
			adhesionSettings.mDollySize = AdhesionBatch.DollySize.fromInt(bb.get());
			adhesionSettings.mPullToMax = bb.get() != 0;
			adhesionSettings.mLimitEnabled = bb.get() != 0;

			return adhesionSettings;
		}

		/**
		 * The limit and the rate are truncated to six decimals in double, turned into float, then
		 * scaled by one million again. For example, a limit of 2.5 gives 2500000.0, then 2500000,
		 * then 2.5f, and finally 2500000. Float holds only about seven significant digits, so the
		 * result can differ by one count from a pure double scaling, which isSame allows for. A
		 * scaled value above Integer.MAX_VALUE is capped there by the int cast.
		 */
		public static AdhesionSettings fromBatch(AdhesionBatch adhesionBatch)
		{
			AdhesionSettings adhesionSettings = new AdhesionSettings();

			final double acc = 1e6;
			float fLimit = (int)(adhesionBatch.getLimitValue(0, Batch.BatchLimitTypes.LOW_LIMIT) * acc) / (float)acc;
			float fTargetRate = (int)(adhesionBatch.getTargetRate() * acc) / (float)acc;

			adhesionSettings.mLimit = (int)(fLimit * (float)acc);
			adhesionSettings.mTargetRate = (int)(fTargetRate * (float)acc);

			// Seconds become whole milliseconds with truncation: 1.5 s gives 1500, and 0.0015 s
			// gives 1.
			adhesionSettings.mHoldTime = (int) (adhesionBatch.getHoldTime() * 1000.0);
			adhesionSettings.mDollySize = adhesionBatch.getDollySize();
			adhesionSettings.mPullToMax = adhesionBatch.getPullToMax();
			adhesionSettings.mLimitEnabled = adhesionBatch.getLimitEnabled(0, Batch.BatchLimitTypes.LOW_LIMIT);

			return adhesionSettings;
		}

		public byte[] getBytes()
		{
			// 15 bytes = three 4-byte ints plus three single bytes, the layout that fromBytes
			// expects.
			ByteBuffer bb = ByteBuffer.allocate(15);
			bb.order(ByteOrder.LITTLE_ENDIAN);

			bb.putInt(mLimit);
			bb.putInt(mTargetRate);
			bb.putInt(mHoldTime);
			bb.put(mDollySize.getValue());
			bb.put(mPullToMax? (byte)0x1 : (byte)0x0);
			bb.put(mLimitEnabled? (byte)0x1 : (byte)0x0);

			return bb.array();
		}

		/**
		 * The limit and the rate may differ by one count, that is one millionth of a unit, which
		 * absorbs the float rounding in fromBatch; 2500000 and 2500001 match. All other fields
		 * must be equal. A null argument throws NullPointerException.
		 */
		public boolean isSame(AdhesionSettings other)
		{
			if ((Math.abs(mLimit - other.mLimit) <= 1) &&
				(Math.abs(mTargetRate - other.mTargetRate) <= 1) &&
				(mHoldTime == other.mHoldTime) &&
				(mDollySize == other.mDollySize) &&
				(mPullToMax == other.mPullToMax) &&
				(mLimitEnabled == other.mLimitEnabled))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	   private BatchComms mBatchComms;

	   private RemoteComms mRemoteComms;
	   private RawComms mRawComms;
	   /**
	    * Set up in the constructor with '.' as the decimal separator and a space for grouping.
	    */
	   private DecimalFormat mDf = new DecimalFormat();
	   private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();
	   private ArrayList<Variable> mVariables;

	   /**
	    * Stays -1 until requestBatchReadings sets it to 0 after the data pass; while it is
	    * negative, processEntry throws for any reading that refers to data entries.
	    */
	   private int mDataEntryIndex = -1;
	   /**
	    * Holds the floats gathered from a batch's data entries; requestBatchReadings clears it at
	    * the start of each download.
	    */
	   private ArrayList<Float> mDataEntries	= new ArrayList<Float>();


	   /**
	    * The remote link is linked before its variable list is read, and that list is cached in
	    * mVariables; every later live call looks names up only in this cached list. Both links
	    * share the one RawComms built from the streams.
	    */
	   public GaugeInterface510(InputStream inputStream, OutputStream outputStream)
	   {
		   // Ensure decimal separator is always . regardless of the locale
		   mDfSymbols.setDecimalSeparator('.');
		   mDfSymbols.setGroupingSeparator(' ');
		   mDf.setDecimalFormatSymbols(mDfSymbols);

           mRawComms = new RawComms(inputStream, outputStream);

           // Configure remote link first
           mRemoteComms = new RemoteComms(mRawComms, (byte) 1);
           mRemoteComms.link();

		   // Prepare the list of variables once and for all
		   mVariables = mRemoteComms.getVariables();

           // Configure batching link
           mBatchComms = new BatchComms(mRawComms, (byte) 0);
           mBatchComms.link();
	   }
	   
	   /**
	    * Waits 250 ms before and after closing the links, and disconnects the raw connection only
	    * after both links are closed. An interrupt only ends a pause early, and closing goes on.
	    */
	   public void close()
	   {
		   try
		   {
			   Thread.sleep(250);
		   }
		   catch (InterruptedException ex)
		   {
		   }

		   // Disconnect links
		   mRemoteComms.closeLink();
		   mBatchComms.closeLink();

		   try
		   {
			   Thread.sleep(250);
		   }
		   catch (InterruptedException ex)
		   {
		   }

		   // Release connection
		   mRawComms.disconnect();
	   }

       /**
        * The integer value of CURR_STATE is cut to its low byte before the lookup, so 258 gives
        * code 2, which is Rewind.
        */
       public MeasurementState getCurrentState()
       {
    	   Variable currentState = getVariable(mVariables, "CURR_STATE");
    	   return MeasurementState.fromInt((byte)mRemoteComms.getIntVariable(currentState));
       }

       /**
        * Reads LIVE_SAVE the same way as getCurrentState; an unknown code gives None.
        */
       public SaveReadingState getLiveReadingQuestionState()
       {
    	   Variable liveSave = getVariable(mVariables, "LIVE_SAVE");
    	   return SaveReadingState.fromInt((byte)mRemoteComms.getIntVariable(liveSave));
       }

       public void setLiveReadingQuestionState(SaveReadingState saveReadingState)
       {
    	   Variable liveSave = getVariable(mVariables, "LIVE_SAVE");
    	   mRemoteComms.setVariable(liveSave, saveReadingState.getValue());
       }

       /**
        * The value of PULL_NEXT is cast to byte[] and must have the 161-byte layout that
        * PullPoints.fromBytes reads.
        */
       public PullPoints getPoints()
       {
    	   Variable pullNext = getVariable(mVariables, "PULL_NEXT");
    	   PullPoints points = PullPoints.fromBytes((byte[])mRemoteComms.getVariable(pullNext));
    	   
    	   return points;
       }

       public LiveReading getLiveReading()
       {
    	   Variable liveReading = getVariable(mVariables, "LIVE_READING");
    	   LiveReading data = LiveReading.fromBytes((byte[])mRemoteComms.getVariable(liveReading));
    	   
    	   return data;
       }

       /**
        * LIVE_SETTINGS must return at least the 15 bytes that AdhesionSettings.fromBytes reads.
        */
       public AdhesionSettings getLiveSettings()
       {
    	   Variable liveSettings = getVariable(mVariables, "LIVE_SETTINGS");
    	   AdhesionSettings settings = AdhesionSettings.fromBytes((byte[])mRemoteComms.getVariable(liveSettings));
    	   
    	   return settings;
       }

       /**
        * Writes the 15-byte block from AdhesionSettings.getBytes.
        */
       public void setLiveSettings(AdhesionSettings settings)
       {
    	   Variable liveSettings = getVariable(mVariables, "LIVE_SETTINGS");

    	   mRemoteComms.setVariable(liveSettings, settings.getBytes());
       }

       /**
        * LIVE_READING is read once and its value is thrown away; this read always comes before
        * LIVE_PLAY is set to 1.
        */
       public void startMeasurement()
       {
    	   Variable liveReading = getVariable(mVariables, "LIVE_READING");
    	   mRemoteComms.getVariable(liveReading);

    	   Variable variable = getVariable(mVariables, "LIVE_PLAY");
           mRemoteComms.setVariable(variable, 0x1);
       }
       
       public void stopMeasurement()
       {
    	   Variable variable = getVariable(mVariables, "LIVE_PLAY");
           mRemoteComms.setVariable(variable, 0x0);
       }

       /**
        * PC_COMMS is written only when it is not already 1, so a repeated call costs just one
        * read.
        */
       public void enableBatching()
       {
    	   Variable variablePCComms = getVariable(mVariables, "PC_COMMS");
           if (mRemoteComms.getIntVariable(variablePCComms) != 1)
           {
               mRemoteComms.setVariable(variablePCComms, 0x1);
           }
       }
       
       /**
        * PC_COMMS is written only when it is not already 0.
        */
       public void disableBatching()
       {
    	   Variable variablePCComms = getVariable(mVariables, "PC_COMMS");
           if (mRemoteComms.getIntVariable(variablePCComms) != 0)
           {
               mRemoteComms.setVariable(variablePCComms, 0x0);
           }
       }

       /**
        * Case-insensitive linear search in which the first match wins. It returns null when the
        * name is absent, and the public callers pass that null straight to RemoteComms.
        */
       private Variable getVariable(ArrayList<Variable> variables, String name)
       {
    	   for (Variable variable : variables)
    	   {
    		   if (variable.getName().compareToIgnoreCase(name) == 0)
    		   {
    			   return variable;
    		   }
    	   }
    	   
    	   return null;
       }

	   
	   // Get details on the currently connected gauge
	   public GaugeConnectionDetails getGaugeDetails() 
	   {
		   GaugeConnectionDetails gaugeConnectionDetails = new GaugeConnectionDetails();

           Variable gaugeSerial = getVariable(mVariables, "GAUGE_SERIAL");
           Variable pcbSerial = getVariable(mVariables, "PCB_SERIAL");

		   gaugeConnectionDetails.setSupportsBatching(true);
		   gaugeConnectionDetails.setSupportsLive(true);
           gaugeConnectionDetails.setGaugeId((String)mRemoteComms.getVariable(gaugeSerial));
           gaugeConnectionDetails.setGaugePCBId((String)mRemoteComms.getVariable(pcbSerial));

		   return gaugeConnectionDetails;
	   }

	   // Get the list of batches stored on the currently connected gauge
	   public ArrayList<GaugeConnectionBatch> readBatchList() 
	   {
		    ArrayList<GaugeConnectionBatch> batches = new ArrayList<GaugeConnectionBatch>();

	        BatchComms batchComms = mBatchComms;
	        ArrayList<BatchDescriptor> batchList = batchComms.getBatchList();
	   		for (BatchDescriptor batchDescriptor : batchList)
    		{
	   			GaugeConnectionBatch batch = new GaugeConnectionBatch();
	   			batch.setName(batchDescriptor.getNameAsString());
	   			batch.setSlot(batchDescriptor.getBatch());
	   			batch.setFileType(new AdhesionBatchFile(""));
	   			batch.setData(batchDescriptor);

	   			batches.add(batch);
    		}
	   		
	   		// Sort entries by slot number
	   		Collections.sort(batches, new CustomComparator());

	        return batches;
	   }
	   
	   /**
	    * Orders by ascending slot, and equal slots compare as 0; Collections.sort is stable, so
	    * batches in the same slot keep the order the gauge sent them in.
	    */
	   public class CustomComparator implements Comparator<GaugeConnectionBatch> {
	       @Override
	       public int compare(GaugeConnectionBatch o1, GaugeConnectionBatch o2) 
	       {
	           return (o1.getSlot() > o2.getSlot()? 1 : (o1.getSlot() < o2.getSlot()? -1 : 0));
	       }
	   }

	   /**
	    * Progress of one download: the two first-entry flags make each pass open the slot and ask
	    * for its first page only once, and the calibration entry gives the context needed by the
	    * readings that follow it.
	    */
	   public class ReadingProgress
	   {
	       private boolean mFirstEntry;
	       public boolean isFirstEntry() { return mFirstEntry; }
	       public void setFirstEntry(boolean firstEntry) { this.mFirstEntry = firstEntry; }
	       
	       private BatchCalibrationEntry510 calibrationEntry;
	       public BatchCalibrationEntry510 getCalibrationEntry() { return this.calibrationEntry; }
	       public void setCalibrationEntry(BatchCalibrationEntry510 calibrationEntry) { this.calibrationEntry = calibrationEntry; }

	       private boolean mFirstDataEntry;
	       public boolean isFirstDataEntry() { return mFirstDataEntry; }
	       public void setFirstDataEntry(boolean firstDataEntry) { this.mFirstDataEntry = firstDataEntry; }
	   }

	   /**
	    * Each call fetches one page: the first call opens the slot and asks for the first page,
	    * and later calls ask for the next one. It returns false on a null or empty page, which
	    * ends the loop in requestBatchReadings. Each data entry adds only its first 4 bytes, read
	    * as a little-endian float, to mDataEntries; an entry shorter than 4 bytes throws.
	    */
	   public boolean processDataEntry(int slot, ReadingProgress readingProgress, AdhesionBatch adhesionBatch, BatchComms batchComms)
	   {
           ArrayList<byte[]> dataEntries = null;

           if (readingProgress.isFirstDataEntry())
           {
               // Request first entry
        	   batchComms.open((short)slot);

        	   dataEntries = batchComms.getFirstDataEntries();

        	   readingProgress.setFirstDataEntry(false);
           }
           else
           {
        	   // Request next entry
        	   dataEntries = batchComms.getNextDataEntries();
           }
           
           if (dataEntries == null || dataEntries.size() == 0)
           {
        	   return false;
           }
	       
	       for (byte[] data : dataEntries)
	       {
	    	   ByteBuffer bb = ByteBuffer.wrap(data);
	    	   bb.order(ByteOrder.LITTLE_ENDIAN);
	    	   
	    	   Float entry = bb.getFloat();
	    	   mDataEntries.add(entry);
	       }
	       
	       return true;
	   }
	   
	   /**
	    * Pages through the batch's main entries in the same way; the slot is opened again on the
	    * first call, even when the data pass has already opened it.
	    */
	   public boolean processEntry(int slot, ReadingProgress readingProgress, AdhesionBatch adhesionBatch, BatchComms batchComms)
	   {
           ArrayList<byte[]> entries = null;

           if (readingProgress.isFirstEntry())
           {
               // Request first entry
        	   batchComms.open((short)slot);

        	   entries = batchComms.getFirstEntries();

        	   readingProgress.setFirstEntry(false);
           }
           else
           {
        	   // Request next entry
        	   entries = batchComms.getNextEntries();
           }
           
           if (entries == null || entries.size() == 0)
           {
        	   return false;
           }
	       
	       for (byte[] data : entries)
	       {
	            BatchEntry entry = new BatchEntry();
	            entry.setBytes(data);

	            // Only entries whose first marker byte is 0xA5 or 0x05 are handled; all others are
	            // skipped. A marker of 0x05 later gives a reading flagged as gauge-excluded.
	            if (entry.getMarker()[0] == (byte)0xA5 || entry.getMarker()[0] == (byte)0x05)
	            {
		            // Bit 0x02 of the second marker byte marks a calibration entry. It overwrites
		            // the batch settings and becomes the context for the readings after it, and
		            // readings that come before any calibration entry are dropped.
		            if ((entry.getMarker()[1] & (byte)0x02) == 0x02)
		            {
			            BatchCalibrationEntry510 calibrationEntry = new BatchCalibrationEntry510();
			            calibrationEntry.setBytes(data);
			
			            // Update batch with calibration settings
			            adhesionBatch.setDollySize(calibrationEntry.getDollySize());
			            adhesionBatch.setPullToMax(calibrationEntry.getPullToMax() != 0);
			            adhesionBatch.setTargetRate(calibrationEntry.getTargetRate());
			            // Milliseconds become seconds: 2500 gives 2.5.
			            adhesionBatch.setHoldTime((double)calibrationEntry.getHoldTime() / 1000.0);
			            adhesionBatch.setSkirtType(calibrationEntry.getSkirtType());
			            adhesionBatch.setLayers(calibrationEntry.getLayers());
			            adhesionBatch.setCutter(calibrationEntry.getCutter());
			
			            adhesionBatch.setLimitEnabled(0, Batch.BatchLimitTypes.LOW_LIMIT, calibrationEntry.getLimitEnabled() != 0);
			            adhesionBatch.setLimitValue(0, Batch.BatchLimitTypes.LOW_LIMIT, calibrationEntry.getLimit());
			
			            // Preserve completed calibration entry
			            readingProgress.setCalibrationEntry(calibrationEntry);
		            }
		            else if (readingProgress.getCalibrationEntry() != null)
		            {
			            BatchReadingEntry510 readingEntry = new BatchReadingEntry510();
			            readingEntry.setBytes(data);
			
			            NativeAdhesionReading adhesionReading = (NativeAdhesionReading)adhesionBatch.allocateReading();
			
			            float[] points = null;
			            // Points are taken in order from mDataEntries starting at mDataEntryIndex,
			            // so readings share out the data entries in sequence. For example, with
			            // the index at 5 and 10 floats stored, a reading of 3 entries takes 5, 6
			            // and 7 and leaves the index at 8; with only 7 floats stored, 3 > 2 and
			            // the method throws.
			            if (readingEntry.getNumberOfEntries() > 0)
			            {
			            	if (mDataEntryIndex < 0 || readingEntry.getNumberOfEntries() > mDataEntries.size() - mDataEntryIndex)
			            	{
			            		throw new GaugeInterfaceException("Reading refers to more data entries than the batch holds");
			            	}
			            	points = new float[readingEntry.getNumberOfEntries()];
			            	for (int ix=0; ix < readingEntry.getNumberOfEntries(); ix++)
			            	{
			            		points[ix] = mDataEntries.get(mDataEntryIndex);
			            		mDataEntryIndex++;
			            	}
			            }
			            
			            // The reading rate comes from the latest calibration entry. The adhesive
			            // layer is the masked low part of the layer attributes, and the cohesive
			            // layer is masked and then shifted down.
			            adhesionReading.initialiseAdhesion(readingProgress.getCalibrationEntry().getReadingRate(),
			                                        		NativeAdhesionReading.AdhesiveLayer.fromInt((byte)(readingEntry.getLayerAttributes() & BatchReadingEntry510.LAYER_ATTRIBUTES_ADHESIVE_MASK)),
			                                        		NativeAdhesionReading.CohesiveLayer.fromInt((byte)((readingEntry.getLayerAttributes() & BatchReadingEntry510.LAYER_ATTRIBUTES_COHESIVE_MASK) >> BatchReadingEntry510.LAYER_ATTRIBUTE_COHESIVE_SHIFT)),
			                                        		readingEntry.getPercentageAttributes(),
			                                        		readingEntry.getReadingResult(),
			                                        		readingEntry.getPressure(),
			                                        		readingEntry.getDuration(), points, 
			                                        		null);
			            // The gauge time in seconds is multiplied by 1000L, so the millisecond
			            // product is computed as a long.
			            adhesionBatch.addReading(new Date(readingEntry.getTime() * 1000L), (entry.getMarker()[0] == (byte)0x05 ? NativeReading.READING_MASK_GAUGE_EXCLUDED : NativeReading.READING_MASK_INCLUDED), adhesionReading);
		            }
	            }
	       }
	       
	       return true;
	   }

       /**
        * Order matters: the shared list is reset, the data pass runs only when the descriptor has
        * the data-reference bit, the index is set to 0, and then the entry pass builds readings
        * from the collected floats. Each pass keeps calling its process method until it returns
        * false.
        */
       public void requestBatchReadings(GaugeConnectionBatch gaugeConnectionBatch, AdhesionBatch adhesionBatch) throws InterruptedException
       {
    	   BatchComms batchComms = mBatchComms;
	            
    	   ReadingProgress readingProgress = new ReadingProgress();
    	   readingProgress.setFirstDataEntry(true);
    	   readingProgress.setFirstEntry(true);

	       // Obtain content descriptor for the batch
	       BatchDescriptor batchDescriptor = (BatchDescriptor)gaugeConnectionBatch.getData();

	       // The creation time is stored in seconds and is turned into milliseconds for Date.
	       adhesionBatch.setCreatedDate(new Date(batchDescriptor.getCreated() * 1000L));
	       adhesionBatch.setOffset(0, 0.0);

	        mDataEntries.clear();

		   if ((batchDescriptor.getBatchType() & BatchDescriptor.BATCH_TYPE_DATA_REFERENCE) != 0)
		   {
			   while (processDataEntry(gaugeConnectionBatch.getSlot(), readingProgress, adhesionBatch, batchComms))
	           {
        		   Thread.sleep(0);
		   }
	       }

			// Readings start from the first collected float. With no data-reference bit the list
			// stays empty, so any reading that claims entries throws.
			mDataEntryIndex = 0;
           while (processEntry(gaugeConnectionBatch.getSlot(), readingProgress, adhesionBatch, batchComms))
           {
        	   Thread.sleep(0);
           }
        }

}
