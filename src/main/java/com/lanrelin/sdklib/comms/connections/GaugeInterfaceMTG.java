/*
 * Wraps one gauge connection carried over a single input/output stream pair. The constructor
 * builds a raw channel and two links on top of it: a remote link for named gauge variables and a
 * batch link for stored data. It also caches the variable list that the remote link reports. Live
 * actions look variables up by name in that list and then get or set them. A batch download runs
 * in two steps: readBatchList turns the batch descriptors into slot-sorted GaugeConnectionBatch
 * objects, then requestBatchReadings calls processEntry over and over, filling an UltrasonicBatch.
 * close ends both links and then disconnects the raw channel.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntryMTG;
import com.lanrelin.sdklib.comms.mablethorpe.BatchComms;
import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.comms.mablethorpe.BatchEntry;
import com.lanrelin.sdklib.comms.mablethorpe.BatchGridInfoMTG;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingEntryMTG;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingLiveMTG;
import com.lanrelin.sdklib.comms.mablethorpe.RawComms;
import com.lanrelin.sdklib.comms.mablethorpe.RemoteComms;
import com.lanrelin.sdklib.comms.mablethorpe.Variable;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch.BatchGridDirections;
import com.lanrelin.sdklib.data.batch.Batch.BatchLimitTypes;
import com.lanrelin.sdklib.data.batch.UltrasonicBatch;
import com.lanrelin.sdklib.data.batch.UltrasonicCalibrationInfo;
import com.lanrelin.sdklib.data.batch.UltrasonicCalibrationInfo.TransducerTypeAccessory;
import com.lanrelin.sdklib.data.batch.UltrasonicCalibrationInfo.TransducerTypeDamping;
import com.lanrelin.sdklib.data.batch.UltrasonicCalibrationInfo.TransducerTypeElement;
import com.lanrelin.sdklib.data.batch.UltrasonicCalibrationInfo.TransducerTypeResolution;
import com.lanrelin.sdklib.data.batch.UltrasonicCalibrationInfo.TransducerTypeTemperature;
import com.lanrelin.sdklib.data.batch.UltrasonicCalibrationInfo.UltrasonicCalibrationMethods;
import com.lanrelin.sdklib.data.batch.UltrasonicCalibrationInfo.UltrasonicMaterials;
import com.lanrelin.sdklib.file.MaterialThicknessBatchFile;
import com.lanrelin.sdklib.file.MaterialVelocityBatchFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class GaugeInterfaceMTG {

    private RawComms mRawComms;
    private RemoteComms mRemoteComms;
    private BatchComms mBatchComms;
    /**
     * Filled once in the constructor, so every name lookup sees only the variables the gauge
     * reported when the remote link was made.
     */
    private ArrayList<Variable> mVariables;
    private DecimalFormat mDf = new DecimalFormat();
    private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();

    public GaugeInterfaceMTG(InputStream inputStream, OutputStream outputStream) {

        // Fixes the formatter to a '.' decimal point and a space for grouping, whatever the
        // default locale would give.
        mDfSymbols.setDecimalSeparator('.');
        mDfSymbols.setGroupingSeparator(' ');
        mDf.setDecimalFormatSymbols(mDfSymbols);

        // Both links share this one raw channel. The remote link is made, and its variable list
        // read, before the batch link is opened.
        mRawComms = new RawComms(inputStream, outputStream);
        mRemoteComms = new RemoteComms(mRawComms, (byte) 1);
        mRemoteComms.link();
        mVariables = mRemoteComms.getVariables();
        mBatchComms = new BatchComms(mRawComms, (byte) 0);
        mBatchComms.link();
    }

    /**
     * An interrupt during either 250 ms pause is swallowed, so the links are still closed and the
     * channel is still disconnected.
     */
    public void close() {

        try {
            Thread.sleep(250);
        } catch (InterruptedException ignored) {
        }

        mRemoteComms.closeLink();
        mBatchComms.closeLink();

        try {
            Thread.sleep(250);
        } catch (InterruptedException ignored) {
        }

        mRawComms.disconnect();
    }

    public void takeReading() {

        // Writes the string "1" to the trigger variable and then waits 250 ms. No result is read
        // back here; readReading fetches the reading.
        Variable takeReadingVariable = getVariable(mVariables, "TAKE_RDG");
        mRemoteComms.setVariable(takeReadingVariable, "1");

        try {
            Thread.sleep(250);
        } catch (InterruptedException ignored) {
        }
    }

    public String getProbeSerial() {

        Variable transducerSerial = getVariable(mVariables, "PROBE_SERIAL");
        // The value is cast to String, so a variable of any other type raises ClassCastException.
        return (String) mRemoteComms.getVariable(transducerSerial);
    }

    public String getProbeModel() {

        Variable transducerModel = getVariable(mVariables, "PROBE_MODEL");
        return (String) mRemoteComms.getVariable(transducerModel);
    }

    /**
     * Reads the flag as a Byte and writes 1 only when it is not already 1, which saves a redundant
     * write.
     */
    public void enableBatching() {

        Variable pcCommsVariable = getVariable(mVariables, "PC_COMMS");
        if ((Byte) mRemoteComms.getVariable(pcCommsVariable) != 1) {
            mRemoteComms.setVariable(pcCommsVariable, 1);
        }
    }

    public void disableBatching() {

        Variable pcCommsVariable = getVariable(mVariables, "PC_COMMS");
        if ((Byte) mRemoteComms.getVariable(pcCommsVariable) != 0) {
            mRemoteComms.setVariable(pcCommsVariable, 0);
        }

        // After the PC comms flag is cleared, LAST_RDG is also written with 1.
        Variable lastReadingVariable = getVariable(mVariables, "LAST_RDG");
        mRemoteComms.setVariable(lastReadingVariable, 1);
    }

    /**
     * Does a linear, case-insensitive search in which the first match wins. Returns null when the
     * gauge reported no variable by that name.
     */
    private Variable getVariable(ArrayList<Variable> variables, String name) {

        for (Variable variable : variables) {
            if (variable.getName().compareToIgnoreCase(name) == 0) {
                return variable;
            }
        }

        return null;
    }

    public GaugeConnectionDetails getGaugeDetails() {

        GaugeConnectionDetails connectionDetails = new GaugeConnectionDetails();

        Variable serialNumberVariable = getVariable(mVariables, "GAUGE_SERIAL");
        Variable pcbSerialVariable = getVariable(mVariables, "PCB_SERIAL");
        Variable gaugeTypeVariable = getVariable(mVariables, "C_BUILD_TYPE");

        // Both capability flags are fixed at true and are not asked of the gauge. The gauge code
        // comes from C_BUILD_TYPE, cast to Integer.
        connectionDetails.setSupportsBatching(true);
        connectionDetails.setSupportsLive(true);
        connectionDetails.setGaugeId((String) mRemoteComms.getVariable(serialNumberVariable));
        connectionDetails.setGaugePCBId((String) mRemoteComms.getVariable(pcbSerialVariable));
        connectionDetails.setGaugeCode((Integer) mRemoteComms.getVariable(gaugeTypeVariable));

        return connectionDetails;
    }

    /**
     * Each descriptor is kept as the batch's data so that processEntry can later read its type and
     * creation time. The list is sorted by ascending slot whatever order the gauge sent.
     */
    public ArrayList<GaugeConnectionBatch> readBatchList() {

        ArrayList<BatchDescriptor> mtgBatchDescriptors = mBatchComms.getBatchList();
        ArrayList<GaugeConnectionBatch> batchList = new ArrayList<>();

        for (BatchDescriptor batchDescriptor : mtgBatchDescriptors) {
            GaugeConnectionBatch batch = new GaugeConnectionBatch();
            batch.setName(batchDescriptor.getNameAsString());
            batch.setSlot(batchDescriptor.getBatch());

            // The descriptor's data type code picks the file type. Any code other than the two
            // handled throws, which drops the whole list rather than skipping that batch.
            switch (batchDescriptor.getBatchDataType()) {
                case 1073:
                    batch.setFileType(new MaterialThicknessBatchFile(""));
                    break;
                case 1329:
                    batch.setFileType(new MaterialVelocityBatchFile(""));
                    break;
                default:
                    throw new RuntimeException("Batch Type is invalid.");
            }

            batch.setData(batchDescriptor);
            batchList.add(batch);
        }

        Collections.sort(batchList, new CustomComparator());

        return batchList;
    }

    /**
     * Copies the bytes into liveReading whenever any are returned, even a no-reading record. The
     * result is true only when the bytes are non-empty and the status is not 0xFF. For example, a
     * status of 0x3C gives true, while 0xFF fills liveReading but gives false.
     */
    public boolean readReading(int index, BatchReadingLiveMTG liveReading) {

        Variable lastReadingVariable = getVariable(mVariables, "LAST_RDG");
        byte[] bytes = (byte[]) mRemoteComms.getVariable(lastReadingVariable);
        boolean newData = false;

        if (bytes != null && bytes.length > 0) {
            liveReading.setBytes(bytes);

            // A reading status of 0xFF means there is no reading.
            newData = (liveReading.getStatus() & 0xFF) != 0xFF;
        }

        return newData;
    }

    /**
     * Handles one page of entries per call. The first call opens the batch, sets up the grid
     * layout, fetches the first page and clears the first-entry flag. Later calls fetch the next
     * page. Returns false once a page comes back null or empty, and that ends the loop in
     * requestBatchReadings. It uses the batchComms argument, not the field.
     */
    public boolean processEntry(GaugeConnectionBatch inputBatch, int batchNumber, ReadingProgress readingProgress, UltrasonicBatch outputBatch, BatchComms batchComms) {

        ArrayList<byte[]> entryList;

        if (readingProgress.isFirstEntry()) {
            batchComms.open((short) batchNumber);
            // Grid stats are requested only when the grid bit is set in the batch type. Otherwise
            // the grid is 0 by 0 with direction Right.
            if ((((BatchDescriptor) inputBatch.getData()).getBatchType() & BatchDescriptor.BATCH_TYPE_GRID) != 0) {
                byte[] gridStatsBytes = batchComms.getStats();
                BatchGridInfoMTG batchGridInfo = new BatchGridInfoMTG();

                batchGridInfo.setBytes(gridStatsBytes);

                outputBatch.setBatchGridColumns(batchGridInfo.getNumberOfColumns());
                outputBatch.setBatchGridRows(batchGridInfo.getNumberOfRows());
                outputBatch.setBatchGridDirection(BatchGridDirections.fromInt(batchGridInfo.getIncrementDirection()));
            } else {
                outputBatch.setBatchGridColumns(0);
                outputBatch.setBatchGridRows(0);
                outputBatch.setBatchGridDirection(BatchGridDirections.Right);
            }

            entryList = batchComms.getFirstEntries();
            readingProgress.setFirstEntry(false);
            // Visible columns start empty and are then widened by updateColumnsForReading as each
            // reading is added.
            outputBatch.setVisibleColumns(new String[0]);

        } else {
            entryList = batchComms.getNextEntries();
        }

        if (entryList == null || entryList.size() == 0) {
            return false;
        }

        for (byte[] entryList1 : entryList) {
            BatchEntry batchEntry = new BatchEntry();
            batchEntry.setBytes(entryList1);

            // An entry is a calibration entry when marker byte 0 is 0xA5 or 0x05 and bit 0x02 of
            // marker byte 1 is set. Entries with any other first marker byte are dropped without
            // notice.
            if (((batchEntry.getMarker()[0] == (byte) 0xA5) || (batchEntry.getMarker()[0] == (byte) 0x05)) && ((batchEntry.getMarker()[1] & 0x02) != 0)) {

                BatchCalibrationEntryMTG calibrationEntry = new BatchCalibrationEntryMTG();
                calibrationEntry.setBytes(entryList1);

                // Seconds are scaled to milliseconds, and the cast to long comes before the
                // multiply so the product cannot overflow int. For example, 1,600,000,000 s times
                // 1000 would not fit in an int.
                Date readingDate = new Date((long) calibrationEntry.getCalibrationTime() * 1000);
                UltrasonicCalibrationInfo ultrasonicInfo = new UltrasonicCalibrationInfo();

                ultrasonicInfo.setDate(readingDate);
                // Stored thickness values are divided by 1000.0, so 2500 becomes 2.5. Times and
                // velocity are passed through unscaled.
                ultrasonicInfo.setPoint1Thickness(calibrationEntry.getP1Thk() / 1000.0);
                ultrasonicInfo.setPoint1Time(calibrationEntry.getP1Time());
                ultrasonicInfo.setPoint2Thickness(calibrationEntry.getP2Thk() / 1000.0);
                ultrasonicInfo.setPoint2Time(calibrationEntry.getP2Time());
                ultrasonicInfo.setVelocity(calibrationEntry.getVelocity());
                ultrasonicInfo.setUltrasonicCalibrationMethod(UltrasonicCalibrationMethods.fromInteger(calibrationEntry.getCalType()));
                ultrasonicInfo.setUltrasonicMaterial(UltrasonicMaterials.fromInteger(calibrationEntry.getMatUIndex()));

                ultrasonicInfo.setTransducerSerial(calibrationEntry.getSerialNo());
                ultrasonicInfo.setTransducerFrequency(calibrationEntry.getTransducerFrequency());
                ultrasonicInfo.setTransducerSize(calibrationEntry.getTransducerSize());
                ultrasonicInfo.setTransducerDelayLineCode(calibrationEntry.getTransducerDelayLine());

                // Probe type packs five fields: bits 0-1 are accessory, bits 2-4 element, bits 5-6
                // damping, bit 7 resolution and bit 8 temperature. For example, 0xB6 gives
                // accessory 2, element 5, damping 1, resolution 1 and temperature 0.
                ultrasonicInfo.setTransducerTypeAccessory(TransducerTypeAccessory.fromInteger(calibrationEntry.getProbeType() & 0x03));
                ultrasonicInfo.setTransducerTypeElement(TransducerTypeElement.fromInteger((calibrationEntry.getProbeType() >> 2) & 0x07));
                ultrasonicInfo.setTransducerTypeDamping(TransducerTypeDamping.fromInteger((calibrationEntry.getProbeType() >> 5) & 0x03));
                ultrasonicInfo.setTransducerTypeResolution(TransducerTypeResolution.fromInteger((calibrationEntry.getProbeType() >> 7) & 0x01));
                ultrasonicInfo.setTransducerTypeTemperature(TransducerTypeTemperature.fromInteger((calibrationEntry.getProbeType() >> 8) & 0x01));

                outputBatch.setUltrasonicCalibrationInfo(ultrasonicInfo);

                // Each limit is enabled only when the shared limits flag is nonzero and that limit
                // is not NaN. The value is stored either way, NaN included, and always at index 0.
                outputBatch.setLimitEnabled(0, BatchLimitTypes.LOW_LIMIT, (calibrationEntry.getLimitsEnabled() != 0) & !Float.isNaN(calibrationEntry.getLowLimit()));
                outputBatch.setLimitValue(0, BatchLimitTypes.LOW_LIMIT, calibrationEntry.getLowLimit());
                outputBatch.setLimitEnabled(0, BatchLimitTypes.HIGH_LIMIT, (calibrationEntry.getLimitsEnabled() != 0) & !Float.isNaN(calibrationEntry.getHighLimit()));
                outputBatch.setLimitValue(0, BatchLimitTypes.HIGH_LIMIT, calibrationEntry.getHighLimit());
                outputBatch.setLimitEnabled(0, BatchLimitTypes.NOMINAL_LIMIT, (calibrationEntry.getLimitsEnabled() != 0) & !Float.isNaN(calibrationEntry.getNominal()));
                outputBatch.setLimitValue(0, BatchLimitTypes.NOMINAL_LIMIT, calibrationEntry.getNominal());

                // Kept so that later reading entries are accepted. Readings that come before the
                // first calibration entry are skipped.
                readingProgress.setCalibrationEntry(calibrationEntry);
            } else if (((batchEntry.getMarker()[0] == (byte) 0xA5) || (batchEntry.getMarker()[0] == (byte) 0x05)) && (readingProgress.getCalibrationEntry() != null)) {

                BatchReadingEntryMTG readingEntry = new BatchReadingEntryMTG();
                readingEntry.setBytes(entryList1);

                Date readingDate = new Date((long) readingEntry.getTime() * 1000);

                // A first marker byte of 0x05 marks a reading the gauge excluded, and 0xA5 marks
                // an included one.
                int readingMask = batchEntry.getMarker()[0] == (byte) 0x05 ? NativeReading.READING_MASK_GAUGE_EXCLUDED : NativeReading.READING_MASK_INCLUDED;
                // Holds the reading, the scan minimum and the scan maximum in that order. Unlike
                // the calibration thicknesses, these are not divided by 1000.
                double[] readingValues = new double[3];
                readingValues[0] = readingEntry.getReading();
                readingValues[1] = readingEntry.getScanMin();
                readingValues[2] = readingEntry.getScanMax();

                String mode = "";
                // Only codes 0, 1, 3 and 4 get a label. Any other code, 2 included, leaves the
                // mode as an empty string.
                switch (readingEntry.getMeasurementMode()) {
                    case 0:
                        mode = "PE";
                        break;
                    case 1:
                        mode = "EE";
                        break;
                    case 3:
                        mode = "IE";
                        break;
                    case 4:
                        mode = "PLAS";
                        break;
                }

                outputBatch.addReading(readingDate, readingValues, readingMask, mode, null);

                outputBatch.updateColumnsForReading(readingValues);
            }
        }

        // Returns true even if every entry on the page was skipped, so the caller goes on to
        // request the next page.
        return true;
    }

    /**
     * Starts with fresh progress state, so each call reopens the batch by its slot and sees no
     * earlier calibration. The created time is stored in seconds and scaled to milliseconds.
     */
    public void requestBatchReadings(GaugeConnectionBatch inputBatch, UltrasonicBatch outputBatch) throws InterruptedException {

        ReadingProgress readingProgress = new ReadingProgress();
        readingProgress.setFirstEntry(true);

        BatchDescriptor batchDescriptor = (BatchDescriptor) inputBatch.getData();
        Date createdDate = new Date((long) (batchDescriptor.getCreated()) * 1000);
        outputBatch.setCreatedDate(createdDate);
        outputBatch.setOffset(0, 0.0);

        // Each pass converts one page of entries. The loop stops at the first null or empty page.
        while (processEntry(inputBatch, inputBatch.getSlot(), readingProgress, outputBatch, mBatchComms)) {
            Thread.sleep(0);
        }

    }

    /**
     * Carries state between processEntry calls: whether the batch still has to be opened, and the
     * latest calibration entry, which gates whether readings are kept.
     */
    public class ReadingProgress {
        private boolean mFirstEntry;
        private BatchCalibrationEntryMTG calibrationEntry;

        public boolean isFirstEntry() {
            return mFirstEntry;
        }

        public void setFirstEntry(boolean firstEntry) {
            this.mFirstEntry = firstEntry;
        }

        public BatchCalibrationEntryMTG getCalibrationEntry() {
            return calibrationEntry;
        }

        public void setCalibrationEntry(BatchCalibrationEntryMTG calibrationEntry) {
            this.calibrationEntry = calibrationEntry;
        }
    }

    /**
     * Orders batches by ascending slot. It compares the slots directly instead of subtracting
     * them, so large slot values cannot overflow.
     */
    public class CustomComparator implements Comparator<GaugeConnectionBatch> {

        @Override
        public int compare(GaugeConnectionBatch q1, GaugeConnectionBatch q2) {

            return q1.getSlot() > q2.getSlot() ? 1 : (q1.getSlot() < q2.getSlot()) ? -1 : 0;
        }
    }
}
