/*
 * Drives a 130-MK2 gauge over one stream pair, using two protocol links that share one RawComms: a
 * RemoteComms link on address 0x01 reads and writes named gauge variables, and a BatchComms link
 * on address 0x00 downloads stored batches. The constructor opens both links and caches the
 * variable list, and every variable lookup searches that list by name. readBatchList lists the
 * stored batches. requestBatchReadings then fills one batch: it first collects float data entries
 * for data-reference batches, then walks the entry records and pairs readings with the float
 * values already collected. Live values come from readNormalReading or readProfileReading, and
 * close shuts both links before dropping the raw connection.
 */
package com.lanrelin.sdklib.comms.connections;

import android.os.SystemClock;

import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntry130MK2;
import com.lanrelin.sdklib.comms.mablethorpe.BatchComms;
import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.comms.mablethorpe.BatchEntry;
import com.lanrelin.sdklib.comms.mablethorpe.BatchLiveReadingEntry130MK2;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingEntry130MK2;
import com.lanrelin.sdklib.comms.mablethorpe.RawComms;
import com.lanrelin.sdklib.comms.mablethorpe.RemoteComms;
import com.lanrelin.sdklib.comms.mablethorpe.Variable;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.NativeSurfaceCleanlinessReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessBatch;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessMode;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessProfileCorrection;
import com.lanrelin.sdklib.file.ConductivityBatchFile;
import com.lanrelin.sdklib.file.SurfaceCleanlinessBatchFile;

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

/**
 *  Abstraction layer for all operations on a Gauge - 130-MK2
 */
public class GaugeInterface130MK2 {

    /**
     * Transport shared by both protocol links; close disconnects it only after both links are
     * closed.
     */
    private RawComms mRawComms;
    private RemoteComms mRemoteComms;
    /**
     * Variable descriptors fetched once in the constructor; any name absent from this list makes
     * getVariable return null.
     */
    private ArrayList<Variable> mVariables;

    private BatchComms mBatchComms;


    /**
     * Sorts batches by ascending slot number using comparisons rather than subtraction, so extreme
     * slot values cannot overflow the result.
     */
    public class CustomComparator implements Comparator<GaugeConnectionBatch> {
        @Override
        public int compare(GaugeConnectionBatch o1, GaugeConnectionBatch o2) {
            return o1.getSlot() > o2.getSlot() ? 1 : (o1.getSlot() < o2.getSlot() ? -1 : 0);
        }
    }

    public GaugeInterface130MK2(InputStream in, OutputStream out)
    {
        // Field initialisers run before the constructor body even though mDf and mDfSymbols are
        // declared further down, so both are non-null here.
        mDfSymbols.setDecimalSeparator('.');
        mDfSymbols.setGroupingSeparator(' ');
        mDf.setDecimalFormatSymbols(mDfSymbols);

        mRawComms = new RawComms(in, out);
        mRemoteComms = new RemoteComms(mRawComms, (byte)0x01);
        // The variable list is requested only after the remote link is up.
        mRemoteComms.link();
        mVariables = mRemoteComms.getVariables();

        mBatchComms = new BatchComms(mRawComms, (byte)0x00);
        mBatchComms.link();
    }

    /**
     * Pauses 250 ms before closing the links and again before disconnecting the raw stream; an
     * InterruptedException only cuts the current pause short.
     */
    public void close()
    {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
        }
        mRemoteComms.closeLink();
        mBatchComms.closeLink();
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
        }
        mRawComms.disconnect();
    }

    public void enableBatching()
    {
        Variable var = getVariable(mVariables, "PC_COMMS");
        // Writes PC_COMMS only when its current value differs, so a gauge that already allows
        // batch requests receives no write; the value must come back as a boxed Byte for the cast.
        if ((Byte) mRemoteComms.getVariable(var) != 1) {
            mRemoteComms.setVariable(var, 0x01);    // Allow batch requests
        }
    }


    public void disableBatching()
    {
        // Clears PC_COMMS and LIVE_SCAN_STAT separately, each only when nonzero; once
        // LIVE_SCAN_STAT is 0, readProfileReading returns false at once.
        Variable var = getVariable(mVariables, "PC_COMMS");
        if ((Byte) mRemoteComms.getVariable(var) != 0) {
            mRemoteComms.setVariable(var, 0x00);    // Disable batch comms
        }

        var = getVariable(mVariables, "LIVE_SCAN_STAT");
        if ((Byte) mRemoteComms.getVariable(var) != 0) {
            mRemoteComms.setVariable(var, 0x00);    // Disable live comms
        }
    }

    /**
     * Case-insensitive linear search that returns the first match, or null when the name is
     * absent; callers pass the result straight to RemoteComms.
     */
    private Variable getVariable(ArrayList<Variable> variables, String name)
    {
        for (Variable var : variables) {
            if (var.getName().compareToIgnoreCase(name) == 0) {
                return var;
            }
        }
        return null;
    }

    /**
     *  Read the details of the connected gauge
     * @return  Gauge Connection details
     */
    public GaugeConnectionDetails getGaugeDetails()
    {
        GaugeConnectionDetails details = new GaugeConnectionDetails();
        
        Variable var_id = getVariable(mVariables, "GAUGE_SERIAL");
        Variable var_pcb_id = getVariable(mVariables, "PCB_SERIAL");
        Variable var_build_type = getVariable(mVariables, "C_BUILD_TYPE");

        // C_BUILD_TYPE must unbox as an Integer. The batching and live flags below are set to true
        // without asking the gauge.
        details.setGaugeCode((int)mRemoteComms.getVariable(var_build_type));

        details.setSupportsBatching(true);
        details.setSupportsLive(true);

        details.setGaugeId((String)mRemoteComms.getVariable(var_id));
        details.setGaugePCBId((String)mRemoteComms.getVariable(var_pcb_id));
        
        return details;
    }
    
    
    public ArrayList<GaugeConnectionBatch> readBatchList()
    {
        ArrayList<GaugeConnectionBatch> results = new ArrayList<>();

        // Each descriptor becomes one GaugeConnectionBatch, and the whole list is sorted by slot
        // before it is returned.
        ArrayList<BatchDescriptor> batches = mBatchComms.getBatchList();

        for (BatchDescriptor descriptor : batches) {
            GaugeConnectionBatch batch = new GaugeConnectionBatch();

            batch.setName(descriptor.getNameAsString());
            batch.setSlot(descriptor.getBatch());
            
            // Batch data format flags
            switch (descriptor.getBatchDataType() & 0x600)
            {
                case 0x200:
                    batch.setFileType(new SurfaceCleanlinessBatchFile(""));
                    break;

                case 0x400:
                    batch.setFileType(new ConductivityBatchFile(""));
                    break;
            }
                    
            
            // The descriptor is stored as the batch data; requestBatchReadings casts it back to
            // BatchDescriptor to get the creation time and batch type.
            batch.setData(descriptor);

            results.add(batch);
        }
        
        // Order by Slot order
        Collections.sort(results, new CustomComparator());
        
        
        return results;
    }

    
    private DecimalFormat mDf = new DecimalFormat();
    private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();

    /**
     * Read-modify-write of GAUGE_SETTINGS: the current block is decoded with header processing
     * off, and only measurement mode, Bresle mode and profile correction are replaced before it is
     * re-encoded and written back. All other fields keep the gauge's current values.
     */
    public void setLiveReading(BatchCalibrationEntry130MK2.MeasurementMode mm, SurfaceCleanlinessMode scMode, SurfaceCleanlinessProfileCorrection profileCorrection)
    {
        Variable var = getVariable(mVariables, "GAUGE_SETTINGS");
        byte[] setting = (byte[]) mRemoteComms.getVariable(var);

        BatchCalibrationEntry130MK2 calEntry = new BatchCalibrationEntry130MK2();

        calEntry.setProcessBatchHeader(false);
        calEntry.setBytes(setting);

        calEntry.setMeasurementMode(mm);
        calEntry.setBresleMode((short) SurfaceCleanlinessMode.toInteger(scMode));
        calEntry.setProfileCorrection((short) SurfaceCleanlinessProfileCorrection.toInteger(profileCorrection));

        setting = calEntry.getBytes();

        mRemoteComms.setVariable(var, setting);
    }

    /**
     * Result holder filled by the live-read methods: the value array has one element for a normal
     * reading and GaugeReadingCount elements for a profile reading.
     */
    public static class LiveReading
    {
        private BatchCalibrationEntry130MK2.MeasurementMode mMeasurementMode;
        private SurfaceCleanlinessMode mCleanlinessMode;
        private SurfaceCleanlinessProfileCorrection mProfileCorrection;
        private float[] mMeasurements;
        
        public float[] getValue() {
            return mMeasurements;
        }

        public void setValue(float[] vals) {
            mMeasurements = vals;
        }

        public BatchCalibrationEntry130MK2.MeasurementMode getMeasurementMode() {
            return mMeasurementMode;
        }

        public void setMeasurementMode(BatchCalibrationEntry130MK2.MeasurementMode mode) {
            mMeasurementMode = mode;
        }

        public SurfaceCleanlinessMode getCleanlinessMode() {
            return mCleanlinessMode;
        }

        public void setCleanlinessMode(SurfaceCleanlinessMode mode) {
            mCleanlinessMode = mode;
        }

        public SurfaceCleanlinessProfileCorrection getProfileCorrection() {
            return mProfileCorrection;
        }

        public void setProfileCorrection(SurfaceCleanlinessProfileCorrection correction) {
            mProfileCorrection = correction;
        }
    }
    
    public boolean readNormalReading(int timeout, LiveReading reading)
    {
        // The value is cleared first so a caller never sees a previous reading's array.
        reading.setValue(null);

        Variable var = getVariable(mVariables, "LIVE_READING");
        Variable varMode = getVariable(mVariables, "CURR_MODE");

        float result = (float) mRemoteComms.getVariable(var);
        
        int mode = (int)mRemoteComms.getVariable(varMode);
        // The mode comes from CURR_MODE, which must unbox as an Integer, while cleanliness mode
        // and profile correction are fixed to Normal and None.
        reading.setMeasurementMode(BatchCalibrationEntry130MK2.MeasurementMode.fromInteger(mode));

        float[] vals = new float[1];
        vals[0] = result;

        reading.setValue(vals);
        reading.setCleanlinessMode(SurfaceCleanlinessMode.Normal);
        reading.setProfileCorrection(SurfaceCleanlinessProfileCorrection.None);

        // Success means only that the LIVE_READING float is not NaN.
        return !Float.isNaN(result);
    }

    public boolean readProfileReading(int timeout, LiveReading reading)
    {
        reading.setValue(null);

        Variable varConductivity = getVariable(mVariables, "LIVE_SCAN");
        
        Variable varEnabled = getVariable(mVariables, "LIVE_SCAN_STAT");

        Variable varSettings = getVariable(mVariables, "GAUGE_SETTINGS");
        // The settings are decoded before the scan check so the three modes are reported even when
        // scanning is off.
        byte[] setting = (byte[]) mRemoteComms.getVariable(varSettings);
        
        BatchCalibrationEntry130MK2 calEntry = new BatchCalibrationEntry130MK2();
        calEntry.setProcessBatchHeader(false);
        calEntry.setBytes(setting);

        reading.setMeasurementMode(calEntry.getMeasurementMode());
        reading.setCleanlinessMode(SurfaceCleanlinessMode.fromInteger(calEntry.getBresleMode()));
        reading.setProfileCorrection(SurfaceCleanlinessProfileCorrection.fromInteger(calEntry.getProfileCorrection()));


        // With live scanning disabled the method returns false and the value stays null.
        if ((byte) mRemoteComms.getVariable(varEnabled) == 0) {
            return false;
        }

        float[] vals = new float[NativeSurfaceCleanlinessReading.GaugeReadingCount];
        int readingIndex = 0;

        // elapsedRealtime is in milliseconds, so timeout is a millisecond limit measured from the
        // latest accepted reading.
        long startTime = SystemClock.elapsedRealtime();

        // The timeout restarts each time a new reading arrives
        while (readingIndex < NativeSurfaceCleanlinessReading.GaugeReadingCount
                && SystemClock.elapsedRealtime() - startTime < timeout) {
            byte[] result = (byte[]) mRemoteComms.getVariable(varConductivity);


            int iStart = 0;
            // LIVE_SCAN returns packed 22-byte records, and a trailing partial record is ignored.
            // For example, 50 bytes yield records at offsets 0 and 22, and the last 6 bytes are
            // dropped.
            while (iStart + 22 <= result.length) {
                byte[] data = new byte[22];
                System.arraycopy(result, iStart, data, 0, 22);
                iStart += 22;

                BatchLiveReadingEntry130MK2 liveEntry = new BatchLiveReadingEntry130MK2();
                liveEntry.setBytes(data);

                // Only records with a nonzero status count as readings; values beyond
                // GaugeReadingCount within the same poll are discarded.
                if (liveEntry.getStatus() != 0) {
                    if (readingIndex < NativeSurfaceCleanlinessReading.GaugeReadingCount) {
                        vals[readingIndex++] = (float)liveEntry.getConductivity();
                        // Accepting a reading restarts the timeout window.
                        startTime = SystemClock.elapsedRealtime();
                    }
                }
            }
        }
        
        reading.setValue(vals);

        // Returns true only when every slot is filled; on a timeout the partial array is still
        // returned, with unfilled slots left at 0.
        return (readingIndex == NativeSurfaceCleanlinessReading.GaugeReadingCount);
    }
    
    
    /**
     * Download cursor: while a flag is true, the next matching call opens the slot and requests
     * the first page, then clears the flag.
     */
    public class ReadingProgress
    {
        private boolean mFirstDataEntry;
        private boolean mFirstEntry;
        private BatchCalibrationEntry130MK2 calibrationEntry;

        public boolean isFirstEntry() {
            return mFirstEntry;
        }

        public void setFirstEntry(boolean firstEntry) {
            this.mFirstEntry = firstEntry;
        }

        public BatchCalibrationEntry130MK2 getCalibrationEntry() {
            return calibrationEntry;
        }

        public void setCalibrationEntry(BatchCalibrationEntry130MK2 calibrationEntry) {
            this.calibrationEntry = calibrationEntry;
        }

        public boolean isFirstDataEntry() {
            return mFirstDataEntry;
        }

        public void setFirstDataEntry(boolean firstDataEntry) {
            this.mFirstDataEntry = firstDataEntry;
        }
    }

    /**
     * Stays -1 until requestBatchReadings sets it to 0 after the data pass; processEntry skips
     * surface cleanliness readings while it is negative.
     */
    private int mDataEntryIndex = -1;
    /**
     * Floats collected from all data-entry pages of the current download, consumed in order
     * through mDataEntryIndex.
     */
    private ArrayList<Float> mDataEntries = new ArrayList<>();
    
    public boolean processDataEntry(int slot, ReadingProgress progress, Batch batch, BatchComms batchComms)
    {
        ArrayList<byte[]> data = null;

        if (progress.isFirstDataEntry()) {
            batchComms.open((short) slot);
            data = batchComms.getFirstDataEntries();
            progress.setFirstDataEntry(false);
        } else {
            data = batchComms.getNextDataEntries();
        }
    
        // A null or empty page ends the data pass, because the caller loops until false.
        if (data == null || data.size() == 0) {
            return false;
        }

        for (byte[] entry : data) {
            // Only the first four bytes of each entry are read, as a little-endian float; for
            // example, 00 00 80 3F gives 1.0f.
            ByteBuffer byteBuffer = ByteBuffer.wrap(entry);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            
            Float val = byteBuffer.getFloat();
            mDataEntries.add(val);
        }
        
        return true;
    }
    
    public boolean processEntry(int slot, ReadingProgress progress, Batch batch, BatchComms batchComms)
    {
        ArrayList<byte[]> data = null;

        if (progress.isFirstEntry()) {
            batchComms.open((short)slot);
            data = batchComms.getFirstEntries();
            progress.setFirstEntry(false);
        } else {
            data = batchComms.getNextEntries();
        }

        if (data != null && data.size() != 0) {
            for (byte[] entry : data) {
                BatchEntry be = new BatchEntry();
                be.setBytes(entry);

                // Entries whose first marker byte is neither 0xA5 nor 0x05 are skipped.
                if (be.getMarker()[0] != (byte) 0xA5 && be.getMarker()[0] != 0x05) {
                    continue;
                }
                
                // Calibration entry
                if ((be.getMarker()[1] & 0x02) != 0 ) {
                    BatchCalibrationEntry130MK2 calEntry = new BatchCalibrationEntry130MK2();
                    calEntry.setBytes(entry);
                    
                    // The contamination offset is applied only while the batch has no rows, so a
                    // calibration entry found after readings does not change it.
                    if (batch.getRowCount() == 0) {
                        batch.setOffset(0, calEntry.getContaminationOffset());
                    }
                    
                    if (batch instanceof SurfaceCleanlinessBatch) {
                        ((SurfaceCleanlinessBatch) batch).setSurfaceCleanlinessMode(SurfaceCleanlinessMode.fromInteger(calEntry.getBresleMode()));
                        ((SurfaceCleanlinessBatch) batch).setSurfaceProfileCorrection(SurfaceCleanlinessProfileCorrection.fromInteger(calEntry.getProfileCorrection()));
                    }

                    // Bit 0x02 enables the low limit and bit 0x01 the high limit; for example,
                    // 0x03 enables both and 0x01 only the high limit.
                    batch.setLimitEnabled(0, Batch.BatchLimitTypes.LOW_LIMIT, (calEntry.getLimitsEnabled() & 0x02) != 0);
                    batch.setLimitEnabled(0, Batch.BatchLimitTypes.HIGH_LIMIT, (calEntry.getLimitsEnabled() & 0x01) != 0);
                    
                    batch.setLimitValue(0, Batch.BatchLimitTypes.LOW_LIMIT, calEntry.getLowLimit());
                    batch.setLimitValue(0, Batch.BatchLimitTypes.HIGH_LIMIT, calEntry.getHighLimit());

                    progress.setCalibrationEntry(calEntry);
                } else if ((be.getMarker()[0] == (byte) 0xA5 || be.getMarker()[0] == 0x05) && progress.getCalibrationEntry() != null) {
                    BatchReadingEntry130MK2 reading = new BatchReadingEntry130MK2();
                    reading.setBytes(entry);

                    // Entry time is in seconds and is scaled to milliseconds for Date.
                    Date d = new Date(reading.getTime() * 1000L);
                    
                    // Marker 0x05 flags the reading as excluded by the gauge, and 0xA5 as
                    // included.
                    int mask = be.getMarker()[0] == 0x05 ? NativeReading.READING_MASK_GAUGE_EXCLUDED : NativeReading.READING_MASK_INCLUDED;
                    
                    int entryCount = reading.getNumberOfEntries();
                    if (entryCount > 0 && batch instanceof SurfaceCleanlinessBatch) {
                        // A reading is skipped when it needs more floats than remain. For example,
                        // with 10 floats, index 8 and entryCount 3, 3 > 2, so it is skipped and
                        // the index stays at 8.
                        if (mDataEntryIndex < 0 || entryCount > mDataEntries.size() - mDataEntryIndex) {
                            continue;
                        }

                        NativeSurfaceCleanlinessReading surfaceCleanlinessReading = (NativeSurfaceCleanlinessReading) batch.allocateReading();

                        float[] vals = new float[entryCount];
                        for (int i = 0; i < entryCount; i++) {
                            vals[i] = (float) mDataEntries.get(mDataEntryIndex++);
                        }

                        surfaceCleanlinessReading.initialiseSurfaceCleanliness(vals);
                        batch.addReading(d, mask, surfaceCleanlinessReading);

                        // Per-column values are copied from the new reading so the batch can
                        // update its column data.
                        double[] basicVals = new double[batch.getColumnCount()];
                        for (int j = 0; j < batch.getColumnCount(); j++) {
                            basicVals[j] = surfaceCleanlinessReading.getValue(j);
                        }

                        batch.updateColumnsForReading(basicVals);
                    } else {
                        // Conductivity batches, and readings with no entry count, store one
                        // conductivity value and no native reading.
                        batch.addReading(d, new double[]{(double) reading.getConductivity()}, mask, null);
                    }
                }
            }
            // Any non-empty page returns true, even when every entry on it was skipped, so the
            // caller keeps paging.
            return true;
        }
            
        return false;
    }
    
    public double getMapScaling()
    {
        Variable var = getVariable(mVariables, "GET_MAP_SCALE");
        // The GET_MAP_SCALE float is widened to double.
        float mapScale = (float) mRemoteComms.getVariable(var);
        
        return (double) mapScale;
    }
    
    /**
     * The two passes must run in this order, because readings index into mDataEntries, which only
     * the data pass fills; each pass reopens the slot through its own progress flag.
     */
    public void requestBatchReadings(GaugeConnectionBatch gaugeBatch, Batch batch) throws InterruptedException
    {
        ReadingProgress progress = new ReadingProgress();

        progress.setFirstDataEntry(true);
        progress.setFirstEntry(true);

        BatchDescriptor data = (BatchDescriptor) gaugeBatch.getData();
        // Creation time is in seconds and is scaled to milliseconds.
        batch.setCreatedDate(new Date(data.getCreated() * (long)1000l) );
        // The offset starts at 0 and is overwritten only by a calibration entry met while the
        // batch is still empty.
        batch.setOffset(0, 0.0);

        // Clearing the list drops floats left from an earlier download; for batches without the
        // data-reference flag it stays empty.
        mDataEntries.clear();
        
        if (((data.getBatchType() & BatchDescriptor.BATCH_TYPE_DATA_REFERENCE) != 0)) {
            while (processDataEntry(gaugeBatch.getSlot(), progress, batch, mBatchComms)) {
                Thread.sleep(0);
            }
        }
        
        // Setting the index to 0 makes the float-consuming reading path available to processEntry.
        mDataEntryIndex = 0;
        while (processEntry(gaugeBatch.getSlot(), progress, batch, mBatchComms)) {
            Thread.sleep(0);
        }
    }
    
}
