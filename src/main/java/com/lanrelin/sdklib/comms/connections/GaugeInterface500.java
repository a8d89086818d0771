/*
 * Talks to a gauge over a pair of streams to read its settings, live readings and stored batches.
 * The constructor sets up one raw link that two channels share: a remote-variable channel, which
 * reads and writes named gauge variables, and a batch channel. Both are linked at once, and the
 * variable list is cached for name lookups. To read a batch, readBatchList supplies slot-sorted
 * descriptors, then requestBatchReadings calls processEntry until the batch channel returns no
 * more entries. ReadingProgress carries the first-call flag and the last calibration entry between
 * those calls. close shuts both channels before it disconnects the shared link.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntry500;
import com.lanrelin.sdklib.comms.mablethorpe.BatchComms;
import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.comms.mablethorpe.BatchEntry;
import com.lanrelin.sdklib.comms.mablethorpe.BatchGridInfoMTG;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingEntry500;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingLive500;
import com.lanrelin.sdklib.comms.mablethorpe.RawComms;
import com.lanrelin.sdklib.comms.mablethorpe.RemoteComms;
import com.lanrelin.sdklib.comms.mablethorpe.Variable;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.CalibrationInfo;
import com.lanrelin.sdklib.data.batch.CalibrationMethods;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessBatch;
import com.lanrelin.sdklib.data.batch.SingleColumnCalibrationTypes;
import com.lanrelin.sdklib.file.DryFilmThicknessBatchFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GaugeInterface500 {
    /**
     * Build type that getGaugeDetails compares with the gauge's C_BUILD_TYPE value (34405). Only a
     * gauge reporting exactly this code is marked as supporting batching.
     */
    private static final int BuildCode500T = (34400 + 5);

    private RawComms mRawComms;
    private RemoteComms mRemoteComms;
    private BatchComms mBatchComms;
    /**
     * Filled once in the constructor. Every later name lookup goes through getVariable on this
     * cached list rather than asking the gauge again.
     */
    private ArrayList<Variable> mVariables;
    private DecimalFormat mDf = new DecimalFormat();
    private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();

    /**
     * Substrate codes are taken from a 3-bit field of the probe type, so each possible value 0 to
     * 7 has a constant.
     */
    public enum GaugeSubstrate {
        Unused(0x00),
        Concrete(0x01),
        Wood(0x02),
        Plastic(0x03),
        Metal(0x04),
        Unknown1(0x05),
        Unknown2(0x06),
        Unknown3(0x07);

        private final int mValue;
        GaugeSubstrate(int value) { mValue = value; };
        private final static Map<Integer, GaugeSubstrate> intToTypeMap = new HashMap<Integer, GaugeSubstrate>();
        static {
            for (GaugeSubstrate type : GaugeSubstrate.values()) {
                intToTypeMap.put(type.mValue, type);
            }
        }

        /**
         * A value with no constant, such as a negative byte, falls back to Unused. processEntry
         * masks its input with 0x07 first, so there the lookup always succeeds.
         */
        public static GaugeSubstrate fromInt(byte i) {
            GaugeSubstrate type = intToTypeMap.get((int)i);
            return (type == null ? GaugeSubstrate.Unused : type);
        }

        public byte getValue() {
            return (byte)mValue;
        }
    }

    /**
     * Values of the calibration-type byte in a calibration entry. processEntry maps them onto the
     * library's CalibrationMethods.
     */
    public enum GaugeCalibrationMethods{
        ZeroSet(0),
        ZeroSetRemote(1),
        Velocity(2),
        Material(3),
        SinglePoint(4),
        TwoPoint(5),
        ReferenceThickness(6),
        Factory(7),
        ;

        private final int mValue;
        GaugeCalibrationMethods(int value) { mValue = value; };
        private final static Map<Integer, GaugeCalibrationMethods> intToTypeMap = new HashMap<Integer, GaugeCalibrationMethods>();
        static {
            for (GaugeCalibrationMethods type : GaugeCalibrationMethods.values()) {
                intToTypeMap.put(type.mValue, type);
            }
        }

        /**
         * An unmapped byte, for example 9, returns ZeroSet, which processEntry then treats as a
         * zero calibration.
         */
        public static GaugeCalibrationMethods fromInt(byte i) {
            GaugeCalibrationMethods type = intToTypeMap.get((int)i);
            return (type == null ? GaugeCalibrationMethods.ZeroSet : type);
        }

        public byte getValue() {
            return (byte)mValue;
        }
    }

    /**
     * The remote channel is created with channel byte 1 and the batch channel with byte 0. Both
     * wrap the same RawComms, so they share one pair of streams.
     */
    public GaugeInterface500(InputStream inputStream, OutputStream outputStream) {
        super();

        // Fixes the decimal separator as '.' and the grouping separator as a space, so these two
        // symbols do not follow the default locale.
        mDfSymbols.setDecimalSeparator('.');
        mDfSymbols.setGroupingSeparator(' ');
        mDf.setDecimalFormatSymbols(mDfSymbols);

        mRawComms = new RawComms(inputStream, outputStream);
        mRemoteComms = new RemoteComms(mRawComms, (byte)1);
        mRemoteComms.link();
        mVariables = mRemoteComms.getVariables();
        mBatchComms = new BatchComms(mRawComms, (byte)0);
        mBatchComms.link();
    }

    /**
     * Pauses 250 ms before and after closing the two channels. The raw link is disconnected last
     * because both channels send through it.
     */
    public void close() {
        // slight delay to ensure all messages out
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
        }

        // close connections
        mRemoteComms.closeLink();
        mBatchComms.closeLink();

        // delay to ensure last comms might have a bit of time to finish
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
        }
        mRawComms.disconnect();
    }

    /**
     * Reads PC_COMMS first and writes 1 only when the gauge holds another value, so a gauge
     * already in that state gets no write. The returned value must be a Byte, or the cast throws
     * ClassCastException.
     */
    public void enableBatching() {
        Variable pc_comms = getVariable(mVariables, "PC_COMMS");
        byte pc_comms_value = (Byte)mRemoteComms.getVariable(pc_comms);
        if (pc_comms_value != 1) {
            mRemoteComms.setVariable(pc_comms, 1);
        }
    }

    /**
     * Clears PC_COMMS only when it is not already 0, then always writes 1 to LAST_RDG, whatever
     * PC_COMMS held.
     */
    public void disableBatching() {
        Variable pc_comms = getVariable(mVariables, "PC_COMMS");
        byte pc_comms_value = (Byte)mRemoteComms.getVariable(pc_comms);
        if (pc_comms_value != 0) {
            mRemoteComms.setVariable(pc_comms, 0);
        }
        Variable reading = getVariable(mVariables,"LAST_RDG");
        mRemoteComms.setVariable(reading, 1);
    }

    /**
     * Linear, case-insensitive search where the first match wins, so "pc_comms" finds PC_COMMS.
     * Returns null when no variable has the name.
     */
    private Variable getVariable(ArrayList<Variable> variables, String name) {
        Variable retVal = null;
        for (Variable var : variables) {
            if (var.getName().compareToIgnoreCase(name) == 0) {
                retVal = var;
                break;
            }
        }
        return retVal;
    }

    /**
     * Reads C_BUILD_TYPE as an Integer and uses it twice: stored as the gauge code, and compared
     * with BuildCode500T to set batching support. Live support is always reported true. The serial
     * numbers are cast to String.
     */
    public GaugeConnectionDetails getGaugeDetails() {
        GaugeConnectionDetails retVal = new GaugeConnectionDetails();
        Variable gauge_serial = getVariable(mVariables, "GAUGE_SERIAL");
        Variable pcb_serial = getVariable(mVariables,"PCB_SERIAL");
        Variable gauge_type = getVariable(mVariables,"C_BUILD_TYPE");
        int gt = (Integer)mRemoteComms.getVariable(gauge_type);
        retVal.setSupportsBatching(gt == BuildCode500T);
        retVal.setSupportsLive(true);
        retVal.setGaugeId((String) mRemoteComms.getVariable(gauge_serial));
        retVal.setGaugePCBId((String) mRemoteComms.getVariable(pcb_serial));
        retVal.setGaugeCode(gt);
        return retVal;
    }

    /**
     * Read the list of batches from an attached gauge
     *
     * @return ArrayList - batches sorted by slot
     */
    public ArrayList<GaugeConnectionBatch> readBatchList() {
        // Each descriptor is stored as the batch's data, because processEntry and
        // requestBatchReadings later cast it back to read the batch type and creation time.
        ArrayList<GaugeConnectionBatch> batches = new ArrayList<GaugeConnectionBatch>();
        // get the list of batch descriptors
        ArrayList<BatchDescriptor> descriptors = mBatchComms.getBatchList();
        for (BatchDescriptor descriptor : descriptors) {
            GaugeConnectionBatch batch = new GaugeConnectionBatch();
            batch.setName(descriptor.getNameAsString());
            batch.setSlot(descriptor.getBatch());
            batch.setFileType(new DryFilmThicknessBatchFile(""));
            batch.setData(descriptor);
            batches.add(batch);
        }
        // sort the batch list
        Collections.sort(batches, new CustomComparator());

        // return list
        return batches;
    }

    /**
     * Processes "Live" reading, ensuring the latest reading is current
     * @param ignore - unused
     * @param batchReading - populated with latest reading
     * @return boolean - new reading okay
     */
    public boolean readReading(int ignore, BatchReadingLive500 batchReading) {
        // Returns false for a null or empty LAST_RDG value without touching batchReading.
        // Otherwise the bytes are loaded into batchReading even when the status then marks them
        // invalid.
        boolean retVal = false;
        Variable v = getVariable(mVariables, "LAST_RDG");
        // get the latest reading value
        byte[] reading = (byte[])mRemoteComms.getVariable(v);
        if (reading != null) {
            if (reading.length > 0) {
                batchReading.setBytes(reading);
                // if status okay
                if ((batchReading.getStatus() & 0xFF) != 0xFF) {
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * State that carries over between processEntry calls for one batch. The first-entry flag picks
     * open-and-read-first versus read-next. The stored calibration entry allows reading entries to
     * be kept once a calibration has been seen.
     */
    public class ReadingProgress {
        private boolean mFirstEntry;
        private BatchCalibrationEntry500 calibrationEntry;

        public boolean isFirstEntry() {
            return mFirstEntry;
        }

        public void setFirstEntry(boolean firstEntry) {
            mFirstEntry = firstEntry;
        }

        public BatchCalibrationEntry500 getCalibrationEntry() {
            return calibrationEntry;
        }

        public void setCalibrationEntry(BatchCalibrationEntry500 calibrationEntry) {
            this.calibrationEntry = calibrationEntry;
        }
    }
    /**
     * Process a single entry in a reading sequence
     *
     * @param connectionBatch - pointer to current batch
     * @param batch - slot for this batch
     * @param rp - reading progress information
     * @param oBatch - batch object
     * @param comms - communications
     * @return boolean - true = keep scanning, false = no more entries
     */
    public boolean processEntry(GaugeConnectionBatch connectionBatch, int batch,
                                ReadingProgress rp,
                                DryFilmThicknessBatch oBatch,
                                BatchComms comms) {
        // Each call fetches one block of entries from the batch channel. Calibration entries set
        // the probe, calibration and limits; reading entries are appended to oBatch.
        boolean retVal = true;

        ArrayList<byte[]>entries = null;

        // On the first call the slot is opened and the grid shape is set up. Grid stats are
        // fetched only when the descriptor's type has the grid bit. Otherwise the batch gets 0
        // columns, 0 rows and direction Right.
        if (rp.isFirstEntry()) {
            comms.open((short)batch);
            if ((((BatchDescriptor)connectionBatch.getData()).getBatchType() & BatchDescriptor.BATCH_TYPE_GRID) != 0) {
                byte[] mb = comms.getStats();
                BatchGridInfoMTG batchGridInfo = new BatchGridInfoMTG();
                batchGridInfo.setBytes(mb);
                oBatch.setBatchGridColumns(batchGridInfo.getNumberOfColumns());
                oBatch.setBatchGridRows(batchGridInfo.getNumberOfRows());
                oBatch.setBatchGridDirection(Batch.BatchGridDirections.fromInt(batchGridInfo.getIncrementDirection()));
            } else {
                oBatch.setBatchGridColumns(0);
                oBatch.setBatchGridRows(0);
                oBatch.setBatchGridDirection(Batch.BatchGridDirections.Right);
            }
            entries = comms.getFirstEntries();
            // reset the reading progress for new batch
            rp.setFirstEntry(false);
            // Visible columns start empty. updateColumnsForReading then adjusts them as each
            // reading is added.
            oBatch.setVisibleColumns(new String[]{});
        } else {
            entries = comms.getNextEntries();
        }

        // A null or empty block ends the scan by returning false. Any non-empty block returns
        // true, even when none of its entries were used.
        if ((entries != null) && (entries.size() != 0)) {
            for (byte[] entry : entries) {
                BatchEntry e = new BatchEntry();
                e.setBytes(entry);
                // A calibration entry has marker byte 0 equal to 0xA5 or 0x05, with bit 0x02 set
                // in marker byte 1.
                if (((e.getMarker()[0] == (byte)0xA5) || (e.getMarker()[0] == 5)) &&
                        ((e.getMarker()[1] & 0x02) != 0))
                {
                    BatchCalibrationEntry500 bce = new BatchCalibrationEntry500();
                    GaugeSubstrate substrate;
                    int probe_count;
                    bce.setBytes(entry);
                    // process the calibration
                    int pt = (int) bce.getProbeType();
                    // Bits 10 to 12 of the probe type hold the substrate and bits 13 to 15 the
                    // probe count. For example 0x2C00 >> 10 is 11, and 11 & 7 is 3 (Plastic);
                    // 0x2C00 >> 13 is 1, giving "P1".
                    substrate = GaugeSubstrate.fromInt((byte) ((pt >> 10) & 0x07));
                    probe_count = (pt >> 13) & 0x07;

                    // Unused and the Unknown substrates match no case, so the batch keeps whatever
                    // probe type it already had.
                    switch (substrate) {
                        case Concrete:
                            oBatch.setProbeType(String.format("C%d", probe_count));
                            break;
                        case Metal:
                            oBatch.setProbeType(String.format("M%d", probe_count));
                            break;
                        case Plastic:
                            oBatch.setProbeType(String.format("P%d", probe_count));
                            break;
                        case Wood:
                            oBatch.setProbeType(String.format("W%d", probe_count));
                            break;
                    }

                    // The calibration time is in seconds and is scaled by 1000L to milliseconds.
                    // The long multiply keeps large times from overflowing int.
                    java.util.Date calibrationDate = new java.util.Date(((long)(bce.getCalibrationTime())) * 1000L);
                    GaugeCalibrationMethods calibrationMethod;

                    CalibrationInfo ci = new CalibrationInfo();
                    // The material defaults to empty, so every method other than Material leaves
                    // it blank.
                    ci.setMaterial("");
                    calibrationMethod = GaugeCalibrationMethods.fromInt(bce.getCalType());
                    // set the calibration method
                    switch (calibrationMethod) {
                        case Factory:
                            oBatch.setCalibrationMethod(CalibrationMethods.Factory);
                            ci.setFactory(true);
                            break;

                        case Material:
                            oBatch.setCalibrationMethod(CalibrationMethods.CoatingMaterial);
                            ci.setMaterial(bce.getMaterial());
                            break;

                        case ZeroSet:
                        case ZeroSetRemote:
                            oBatch.setCalibrationMethod(CalibrationMethods.Zero);
                            break;

                        case Velocity:
                            oBatch.setCalibrationMethod(CalibrationMethods.Velocity);
                            break;

                        case TwoPoint:
                            oBatch.setCalibrationMethod(CalibrationMethods.TwoPoint);
                            ci.setPoint1(bce.getP1Thk());
                            ci.setPoint2(bce.getP2Thk());
                            break;

                        case SinglePoint:
                            oBatch.setCalibrationMethod(CalibrationMethods.OnePoint);
                            ci.setPoint1(bce.getP1Thk());
                            break;

                        case ReferenceThickness:
                            oBatch.setCalibrationMethod(CalibrationMethods.None);
                            break;
                    }

                    ci.setEnabled(true);
                    ci.setCalibrationType(SingleColumnCalibrationTypes.Ultrasonic);
                    ci.setDateAsDate(calibrationDate);
                    ci.setVelocity(bce.getVelocity());
                    // All calibration details are stored for column 0, the only column this code
                    // configures.
                    oBatch.setCalibrationInfo(0, ci);
                    // set limits
                    oBatch.setLimitEnabled(0, Batch.BatchLimitTypes.LOW_LIMIT, ((bce.getLimitsEnabled() != 0) & !Float.isNaN(bce.getLowLimit())));
                    oBatch.setLimitValue(0, Batch.BatchLimitTypes.LOW_LIMIT, bce.getLowLimit()*1000.0);

                    oBatch.setLimitEnabled(0, Batch.BatchLimitTypes.HIGH_LIMIT, ((bce.getLimitsEnabled() != 0) & !Float.isNaN(bce.getHighLimit())));
                    oBatch.setLimitValue(0, Batch.BatchLimitTypes.HIGH_LIMIT, bce.getHighLimit()*1000.0);

                    oBatch.setLimitEnabled(0, Batch.BatchLimitTypes.NOMINAL_LIMIT, ((bce.getLimitsEnabled() != 0) & !Float.isNaN(bce.getNominal())));
                    oBatch.setLimitValue(0, Batch.BatchLimitTypes.NOMINAL_LIMIT, bce.getNominal()*1000.0);
                    oBatch.setProbeId(bce.getSerialNo());

                    rp.setCalibrationEntry(bce);
                } else if (((e.getMarker()[0] == (byte)0xA5) || (e.getMarker()[0] == (byte)0x05)) && (rp.getCalibrationEntry() != null)) {
                    BatchReadingEntry500 bre = new BatchReadingEntry500();
                    bre.setBytes(entry);
                    java.util.Date readingDate = new java.util.Date(((long) (bre.getTime())) * 1000L);
                    int readingMask;
                    // Marker 0xA5 stores the reading as included; 0x05 stores it as excluded by
                    // the gauge.
                    if (e.getMarker()[0] == (byte)0xA5)
                        readingMask = NativeReading.READING_MASK_INCLUDED;
                    else
                        readingMask = NativeReading.READING_MASK_GAUGE_EXCLUDED;
                    // Reading, scan minimum and scan maximum are each multiplied by 1000 in float
                    // before widening to double. For example 0.125f gives 125.0.
                    double readingData[] = {bre.getReading()*1000.0f, bre.getScanMin()*1000.0f, bre.getScanMax()*1000.0f};
                    oBatch.addReading(readingDate, readingData, readingMask, "", null);
                    oBatch.updateColumnsForReading(readingData);
                }
            }
            retVal = true;
        } else {
            retVal = false;
        }
        return retVal;
    }
    /**
     * Process a batch of readings
     *
     * @param connection_batch - pointer to GUI batch object
     * @param oBatch - batch to populate
     */
    public void requestBatchReadings(GaugeConnectionBatch connection_batch,
                                     DryFilmThicknessBatch oBatch) throws InterruptedException {
        // A fresh ReadingProgress with the first-entry flag set makes the first processEntry call
        // open the slot. The created time is in seconds; it is cast to long before the ×1000,
        // which avoids int overflow.
        int batch = connection_batch.getSlot();

        ReadingProgress rp = new ReadingProgress();
        // read first entry
        rp.setFirstEntry(true);
        BatchDescriptor bd = (BatchDescriptor)connection_batch.getData();
        java.util.Date batchDate = new java.util.Date((long)bd.getCreated()*1000);
        oBatch.setCreatedDate(batchDate);
        oBatch.setOffset(0, 0.0);
        // Runs until processEntry reports an empty or null block. An InterruptedException from the
        // sleep escapes to the caller.
        while (processEntry(connection_batch, batch, rp, oBatch, mBatchComms)) {
            Thread.sleep(0);
        }
    }

    /**
     * Orders batches by ascending slot and returns 0 for equal slots. It compares instead of
     * subtracting, so no overflow can flip the sign.
     */
    public class CustomComparator implements Comparator<GaugeConnectionBatch> {
        @Override
        public int compare(GaugeConnectionBatch o1, GaugeConnectionBatch o2) {
            return (o1.getSlot() > o2.getSlot() ?
                    1 :
                    (o1.getSlot() < o2.getSlot() ? -1 : 0));
        }
    }
}
