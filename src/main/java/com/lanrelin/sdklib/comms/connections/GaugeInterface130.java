package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntry130;
import com.lanrelin.sdklib.comms.mablethorpe.BatchComms;
import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.comms.mablethorpe.BatchEntry;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingEntry130;
import com.lanrelin.sdklib.comms.mablethorpe.RawComms;
import com.lanrelin.sdklib.comms.mablethorpe.RemoteComms;
import com.lanrelin.sdklib.comms.mablethorpe.Variable;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessBatch;
import com.lanrelin.sdklib.data.units.BaseUnit;
import com.lanrelin.sdklib.data.units.MicroSiemensPerCentimetreUnit;
import com.lanrelin.sdklib.data.units.MicrogramsPerCentimetreSquaredUnit;
import com.lanrelin.sdklib.data.units.MiliSiemensPerCentimetreUnit;
import com.lanrelin.sdklib.data.units.MiligramsPerMetreSquaredUnit;
import com.lanrelin.sdklib.data.units.PartsPerMillionUnit;
import com.lanrelin.sdklib.data.units.PercentSalinityUnit;
import com.lanrelin.sdklib.file.SurfaceCleanlinessBatchFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class GaugeInterface130 {
    
    private RawComms mRawComms;
    private RemoteComms mRemoteComms;
    private BatchComms mBatchComms;
    private ArrayList<Variable> mVariables;
    /* A DecimalFormat that will be used to parse live readings. The live reading from the E130
     * is sent as a string and it needs to be converted to a double, using '.' as the decimal
     * separator and ' ' as the grouping separator.
     */
    private DecimalFormat mDf = new DecimalFormat ( );
    private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols ( );
    
    /**
     * Unit codes as reported by the CURR_UNITS variable.
     */
    private static final int Ugpcm2 = 0;
    private static final int Mgpm2 = 1;
    private static final int Uspcm = 2;
    private static final int Mspcm = 3;
    private static final int Ppm = 4;
    private static final int Salinity = 5;
    
    /**
     * Plain holder filled by readReading; the side is always set to an empty string.
     */
    public static class LiveReading {
        
        private double mValue;
        private BaseUnit mUnit;
        private String mSide;
       
        /**
         * Get the value of the live reading
         * 
         * @return The reading value
         */
        public double getValue ( ) {
            return mValue;
        }
        
        /**
         * Set the value of the live reading
         * 
         * @param value The reading value
         */
        public void setValue ( double value ) {
            mValue = value;
        }
        
        /**
         * Get the unit of the live reading
         * 
         * @return A BaseUnit object
         */
        public BaseUnit getUnit ( ) {
            return mUnit;
        }
        
        /**
         * Set the unit of the live reading
         * 
         * @param unit A BaseUnit object
         */
        public void setUnit ( BaseUnit unit ) {
            mUnit = unit;
        }
        
        /**
         * Get the side of the live reading
         * 
         * @return A String side
         */
        public String getSide ( ) {
            return mSide;
        }
        
        /**
         * Set the side of the live reading
         * 
         * @param side A String side
         */
        public void setSide ( String side ) {
            mSide = side;
        }
 
    }
    
    /**
     * Class for storing Batch progress
     * 
     */
    public class ReadingProgress {
        
        private boolean mFirstEntry;
        private BatchCalibrationEntry130 calibrationEntry;
        
        public boolean isFirstEntry ( ) {
            return mFirstEntry;
        }
        
        public void setFirstEntry ( boolean value ) {
            mFirstEntry = value;
        }
        
        public BatchCalibrationEntry130 getCalibrationEntry ( ) {
            return calibrationEntry;
        }
        
        public void setCalibrationEntry ( BatchCalibrationEntry130 entry ) {
            calibrationEntry = entry;
        }
    }
    
    // Custom comparason class which sorts by slot
    public class CustomComparator implements Comparator<GaugeConnectionBatch> {
        @Override
        public int compare ( GaugeConnectionBatch o1, GaugeConnectionBatch o2 ) {
            // Compares by slot rather than subtracting, so the order stays ascending for any int
            // values.
            return o1.getSlot ( ) > o2.getSlot ( ) ? 1 : o1.getSlot ( ) < o2.getSlot ( ) ? -1 : 0;
        }
    }
   

    /**
     * A class which provides access to an E130 gauge over a given comms connection. Ensure you call close ( ) when finished using it.
     * 
     * @param rawInterface Input stream the gauge data is read from
     * @param rawOutInterface Output stream the gauge data is written to
     */
    public GaugeInterface130 ( InputStream rawInterface, OutputStream rawOutInterface ) {
        
    	mDfSymbols.setDecimalSeparator ( '.' );
        mDfSymbols.setGroupingSeparator ( ' ' );
        mDf.setDecimalFormatSymbols ( mDfSymbols );
        
    	// Create the comms interfaces
        mRawComms = new RawComms ( rawInterface, rawOutInterface );        
        mRemoteComms = new RemoteComms ( mRawComms, ( byte ) 0x01 );
        mRemoteComms.link ( );
        // The variable list is fetched once, here; every later lookup searches this list.
        mVariables = mRemoteComms.getVariables ( );
        mBatchComms = new BatchComms ( mRawComms, ( byte ) 0x00 );
        mBatchComms.link ( );
        
    }
    
    /**
     * Closes the gauge interface and stops all active comms.
     * 
     */
    public void close ( ) {
        
    	// Pause a little first to make sure all data has sent
        try {
        	Thread.sleep ( 250 );
        }
        catch ( InterruptedException e ) {}
        
        // Stop all the active comms
        mRemoteComms.closeLink ( );
        mBatchComms.closeLink ( );
        
        // Pause a little again before disconnecting
        try {
        	Thread.sleep ( 250 );
        }
        catch ( InterruptedException e ) {}
        
        mRawComms.disconnect ( );
        
    }
    
    /**
     * Enables the PC protocol (which supports batching).
     * 
     */
    public void enableBatching ( ) {
        
        // Set the PC_COMMS shadow variable to 1 to enable PC Comms.
        Variable comms = getVariable ( mVariables, "PC_COMMS" );
        // The variable is only written when its value differs, so repeated calls send no extra
        // writes.
        byte commsValue = ( ( Byte ) mRemoteComms.getVariable ( comms ) ).byteValue ( );
        
        if ( commsValue != 1 )
            mRemoteComms.setVariable ( comms, 1 );
    }
    
    /**
     * Disables the PC protocol.
     * 
     */
    public void disableBatching ( ) {
        
        // Set the PC_COMMS shadow variable to 0 to disable PC Comms.
        Variable comms = getVariable ( mVariables, "PC_COMMS" );
        byte commsValue = ( ( Byte ) mRemoteComms.getVariable ( comms ) ).byteValue ( );
        
        if ( commsValue != 0 )
            mRemoteComms.setVariable ( comms, 0 );
    }
 

    /**
     * Gets a variable from the given list of variables given the name.
     * 
     * @param variables An ArrayList of variables
     * @return A reference to the variable if it exists in the given ArrayList, otherwise {@code null}
     */
    private Variable getVariable ( ArrayList<Variable> variables, String name ) {
        
    	for ( Variable v : variables ) {
            // Names match case-insensitively, and the first match wins.
            if ( v.getName ( ).compareToIgnoreCase ( name ) == 0 ) {
                return v;
            }
        }
        
        return null;
        
    }
    
    /**
     * Return the details of the gauge such as its name and what functions it supports.
     * 
     * @return A populated GaugeConnectionDetails class containing information about the gauge.
     */
    public GaugeConnectionDetails getGaugeDetails ( ) {
        
        GaugeConnectionDetails details = new GaugeConnectionDetails ( );
        
        Variable ser = getVariable ( mVariables, "GAUGE_SERIAL" );
        Variable ser2 = getVariable ( mVariables, "PCB_SERIAL" );
        Variable type = getVariable ( mVariables, "C_BUILD_TYPE" );
        
        // Batching is reported only when C_BUILD_TYPE equals 22021. Live readings are always
        // reported as supported.
        details.setSupportsBatching ( ( Integer ) mRemoteComms.getVariable ( type ) == 22021 );
        details.setSupportsLive ( true );
        details.setGaugeId ( ( String ) mRemoteComms.getVariable ( ser ) );
        details.setGaugePCBId ( ( String ) mRemoteComms.getVariable ( ser2 ) );   
        
        return details;
        
    }
    
    /**
     * Reads the list of the batches (including there names and slots) from the current gauge.
     * 
     * @return An {@code ArrayList<GaugeConnectionBatch>} containing the batches along with their names and slots
     */
    public ArrayList<GaugeConnectionBatch> readBatchList ( ) {
        
    	ArrayList<GaugeConnectionBatch> output = new ArrayList<GaugeConnectionBatch> ( );        
        ArrayList<BatchDescriptor> batches = mBatchComms.getBatchList ( );
        
        for ( BatchDescriptor batch : batches ) {
            
            GaugeConnectionBatch con = new GaugeConnectionBatch ( );
            con.setName ( batch.getNameAsString ( ) );
            con.setSlot ( batch.getBatch ( ) );
            con.setFileType ( new SurfaceCleanlinessBatchFile ( "" ) );
            con.setData ( batch );
            
            output.add ( con );
            
        }
        
        // The list is always returned in ascending slot order, whatever order the gauge sends.
        Collections.sort ( output, new CustomComparator ( ) );

        return output;
        
    }
    
    /**
     * Reads the current live reading and its unit from the gauge into the given LiveReading.
     * 
     * @return {@code true} if the reading was read and its unit recognised, otherwise {@code false}
     */
    public boolean readReading ( int slot, LiveReading reading ) {
        
        Variable liveReading = getVariable ( mVariables, "LIVE_READING" );
        Variable currUnits = getVariable ( mVariables, "CURR_UNITS" );
        
        double currLiveReading = 0.0;
        String rawReading = "";
        
        try {
            rawReading = ( String ) mRemoteComms.getVariable ( liveReading );
        }
        catch ( RuntimeException e ) {
            return false;
        }
        
        try {
            // DecimalFormat.parse reads only the leading number and ignores any trailing text such
            // as a unit. It throws ParseException only if no number can be read at the start.
            currLiveReading = mDf.parse ( rawReading ).doubleValue ( );                   
        }
        catch ( ParseException e ) {
            return false;
        }
        
        // The unit code must be one of the constants 0 to 5 declared above; any other code returns
        // false.
        short currentUnits = ( ( short ) mRemoteComms.getVariable ( currUnits ) );
        
        // The value and side are overwritten before the unit check, so a false return from an
        // unknown unit still leaves them changed.
        reading.setValue ( currLiveReading );
        reading.setSide ( "" );
        
        switch ( currentUnits ) {
        
            case Ugpcm2:
                reading.setUnit ( new MicrogramsPerCentimetreSquaredUnit ( ));
                break;
                
            case Mgpm2:
                reading.setUnit ( new MiligramsPerMetreSquaredUnit ( ));
                break;
                
            case Uspcm:
                reading.setUnit ( new MicroSiemensPerCentimetreUnit ( ));
                break;
                
            case Mspcm:
                reading.setUnit ( new MiliSiemensPerCentimetreUnit ( ));
                break;
                
            case Ppm:
                reading.setUnit ( new PartsPerMillionUnit ( ));
                break;
                
            case Salinity:
                reading.setUnit ( new PercentSalinityUnit ( ));
                break;
                
            default:
            	return false;
        }
        
        return true;
        
    }
    
    /**
     * Queries the next entries from the batch slot, populates a given ReadingProgress object, a SurfaceCleanlinessBatch with the readings and finally returns whether or not there is more to read.
     * 
     * @param slot The gauge's batch slot for the batch that you wish to retrieve readings from
     * @param progress A ReadingProgress object that will be populated with a calibration entry.
     * @param file A SurfaceCleanlinessBatch object that will be populated with the retrieved reading.
     * @param batch Reference to a BatchComms object which is being used to retrieve the reading
     * @return Whether or not the batch slot returned entries on this call.
     */
    public boolean processEntry ( int slot, ReadingProgress progress, SurfaceCleanlinessBatch file, BatchComms batch ) {
       
    	// Decide if it is the first entry or the next and call the relevent batching library function        
        ArrayList<byte []> entries;
                            
        // The first call opens the slot and clears the flag, so each later call continues with
        // getNextEntries.
        if ( progress.isFirstEntry ( ) ) { 
            batch.open ( ( short ) slot );
            entries = batch.getFirstEntries ( );
            progress.setFirstEntry ( false );
        }
        else
            entries = batch.getNextEntries ( );

        // If there are no entries, finish the downloading
        if ( entries == null || entries.size ( ) == 0 )
            return false;
        
        // Loop through the entries        
        for ( byte [] bytes : entries ) {      
            
            BatchEntry entry = new BatchEntry ( );
            entry.setBytes ( bytes );
            
            // Marker byte 0xa5 or 5 with bit 0x2 of the second byte set marks a calibration entry.
            // This test must run before the reading test below, which also matches 0xa5 and 5.
            if ( ( entry.getMarker ( ) [ 0 ] == ( byte ) 0xa5 || entry.getMarker ( ) [ 0 ] == 5 ) && ( entry.getMarker ( ) [ 1 ] & 2 ) != 0 ) {
                
                // This is a calibration entry
            	BatchCalibrationEntry130 cal = new BatchCalibrationEntry130 ( );
                cal.setBytes ( bytes );   
                
                // Only a calibration entry seen before any reading sets the offset; later ones
                // leave it alone. Limits are updated by every calibration entry.
                if ( file.getRowCount ( ) == 0 )
                    file.setOffset ( 0, cal.getContaminationOffset ( ) );
                    
                // Bit 0x2 of the limits flags enables the low limit and bit 0x1 enables the high
                // limit.
                file.setLimitEnabled ( 0, Batch.BatchLimitTypes.LOW_LIMIT, ( cal.getLimitsEnabled ( ) & 0x2 ) != 0 );
                file.setLimitEnabled ( 0, Batch.BatchLimitTypes.HIGH_LIMIT, ( cal.getLimitsEnabled ( ) & 0x1 ) != 0 );
                
                file.setLimitValue ( 0, Batch.BatchLimitTypes.LOW_LIMIT, cal.getLowLimit ( ) );
                file.setLimitValue ( 0, Batch.BatchLimitTypes.HIGH_LIMIT, cal.getHighLimit ( ) );
                    
                    // Later readings are converted with the most recent calibration entry.
                    progress.setCalibrationEntry ( cal );                    
                    continue;
            }
            
            // Readings that arrive before any calibration entry are dropped, as are entries
            // matching neither test.
            if ( ( entry.getMarker ( ) [ 0 ] == ( byte ) 0xa5 || entry.getMarker ( ) [ 0 ] == 5 ) && progress.getCalibrationEntry ( ) != null ) {   
                
                // This entry contains a reading and we have already downloaded a calibration entry so we can process it
            	BatchReadingEntry130 reading = new BatchReadingEntry130 ( );
                reading.setBytes ( bytes );
                
                // Paper sizes 1 to 3 select index 0 to 2 of the offsets and gradients. Any other
                // value falls back to index 2.
                int size = 2;
                
                switch ( reading.getPaperSize ( ) ) {
                
                    case 1:
                        size = 0;
                        break;
                    
                    case 2:
                        size = 1;
                        break;
                    
                    case 3:
                        size = 2;
                        break;
                }
                
                // Calculate the reading value using the calibration data
                double voltage = ( progress.getCalibrationEntry ( ).getPeakAdc ( ) - reading.getADCReading ( ) ) * 0.05035400391;
                double adc = reading.getADCReading ( ) * 0.05035400391;
                double sensor = voltage / 33000;
                double value = ( 1 / ( adc / sensor ) ) - progress.getCalibrationEntry ( ).getOffsets ( ) [ size ];
                value = value / progress.getCalibrationEntry ( ).getGradients ( ) [ size ];
                
                // Apply temperature correction if enabled
                if ( progress.getCalibrationEntry ( ).getTempCorrection ( ) != 0 ) {
                	// Temperatures are in tenths of a degree and the coefficient is in
                	// thousandths. For example, a reading at 250 with a reference of 200 gives x =
                	// 5.0, and a coefficient of 20 then divides the value by 0.02 * 5 + 1 = 1.1.
                	double x = ( ( double ) reading.getTemperature() / 10 ) - ( double ) progress.getCalibrationEntry ( ).getReferenceTemperature ( ) / 10;
                    value /= ( ( ( double ) progress.getCalibrationEntry ( ).getTemperatureCoefficient ( ) / 1000 ) * x ) + 1.0;                    
                }
                                
                // The batch's contamination offset is subtracted, and any negative result is
                // clamped to 0.
                value = Math.max ( 0, value - file.getOffsetValue ( 0 ) );
                
                // The gauge time is in seconds and Date takes milliseconds. Widening to long first
                // keeps the multiplication from overflowing int.
                Date d = new Date ( ( ( long ) reading.getTime ( ) ) * ( ( long ) ( 1000 ) ) );
                
                // Marker 5 stores the reading as excluded by the gauge; marker 0xa5 stores it as
                // included.
                file.addReading ( d, new double [ ] { value }, entry.getMarker ( ) [ 0 ] == 5 ? NativeReading.READING_MASK_GAUGE_EXCLUDED : NativeReading.READING_MASK_INCLUDED, null );            		
                continue;

            }
                        
        }
        
        return true;
    	
    }
    
    /**
     * Download all reading from the specified batch slot into the given SurfaceCleanlinessBatch.
     * 
     * @param batch The object containing information on the batch to import
     * @param file A SurfaceCleanlinessBatch object which will have readings added to it
     * 
     * @throws InterruptedException if importing thread is cancelled
     */
    public void requestBatchReadings ( GaugeConnectionBatch batch, SurfaceCleanlinessBatch file ) throws InterruptedException {
                
    	// Make a new progress class to track the download
        ReadingProgress progress = new ReadingProgress ( );
        progress.setFirstEntry ( true );     
        
        // Get batch info and set start date in file
        BatchDescriptor bd = ( BatchDescriptor ) batch.getData ( );
    	// Created time is in seconds and is converted to milliseconds for Date.
    	Date start = new Date ( ( ( long ) bd.getCreated ( ) ) * ( ( long ) ( 1000 ) ) );
    	file.setCreatedDate ( start );
    	// The offset starts at 0 until a calibration entry arrives before any reading.
    	file.setOffset ( 0, 0 );
    	        
        // Keep reading until no more entries are returned; sleeping lets an interrupt cancel the import
        while ( processEntry ( batch.getSlot ( ), progress, file, mBatchComms ) )
            Thread.sleep ( 0 );
                          
    }
    
}
