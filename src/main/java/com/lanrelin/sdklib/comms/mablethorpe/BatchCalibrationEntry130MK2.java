/*
 * Copies a calibration record through the inherited mByteBuffer in a layout that reserves room for
 * ten gradient/offset pairs as zeros ahead of the limits, temperature and mode fields. save and
 * load run the base-class part first only while mProcessBatchHeader is true, then call
 * saveNoHeader or loadNoHeader. Those two must handle the same fields in the same order. The
 * nested enums translate the reading and measurement modes to and from the single bytes stored in
 * the record.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * Class to store all the information for the batch used for calibrating a Mk2 130 unit.
 */

public class BatchCalibrationEntry130MK2 extends BatchEntry {

    private float mHighLimit;
    private float mLowLimit;
    private short mLimitsEnabled;
    private float mContaminationOffset;
    private int mTemperatureCoefficient;
    private int mReferenceTemperature;
    private int mTempCorrection;
    private int mPeakAdc;
    private ReadingMode mReadingMode = ReadingMode.Unknown;
    private MeasurementMode mMeasurementMode;
    /**
     * Held as a long but stored as a 4-byte int. Saving keeps the low 32 bits and loading
     * sign-extends, so a stored 0x80000000 comes back as -2147483648.
     */
    private long mCalTimeSeconds;
    private int mNewCal;
    private float mPaperBackgroundOffset;
    private short mBresleMode;
    private short mProfileCorrection;
    /**
     * Starts true. When false, save and load touch only the calibration body, so mByteBuffer must
     * already sit at the start of that body.
     */
    private boolean mProcessBatchHeader = true;

    /**
     * Writes 80 zero bytes for the ten pairs, then 36 bytes of fields, 116 in all. The int fields
     * keep only their low 16 bits and the two short modes their low 8, so a bresle mode of 300 is
     * stored as 44.
     */
    protected void saveNoHeader() {
        // Unused gradient/offset pairs are written as zeros.
        for (int i = 0; i < 10; ++i) {
            mByteBuffer.putFloat(0);
            mByteBuffer.putFloat(0);
        }

        mByteBuffer.putFloat(mHighLimit);
        mByteBuffer.putFloat(mLowLimit);
        mByteBuffer.putShort(mLimitsEnabled);
        mByteBuffer.putFloat(mContaminationOffset);
        mByteBuffer.putShort((short) mTemperatureCoefficient);
        mByteBuffer.putShort((short) mReferenceTemperature);
        mByteBuffer.putShort((short) mTempCorrection);
        mByteBuffer.putShort((short) mPeakAdc);
        // The measurement mode must be set before saving, because switching on a null enum throws
        // NullPointerException and a new entry starts with it null. The reading mode starts as Unknown.
        mByteBuffer.put((byte) ReadingMode.toInteger(mReadingMode));
        mByteBuffer.put((byte) MeasurementMode.toInteger(mMeasurementMode));
        mByteBuffer.putShort((short) mNewCal); // mNewCal is stored as a short.
        mByteBuffer.putFloat(mPaperBackgroundOffset);
        mByteBuffer.putInt((int) mCalTimeSeconds);
        mByteBuffer.put((byte) mBresleMode);
        mByteBuffer.put((byte) mProfileCorrection);
    }

    /**
     * The body is written whether or not the base-class part is, so clearing mProcessBatchHeader
     * first yields a buffer holding just the body.
     */
    @Override
    protected void save() {
        if (isProcessBatchHeader())
            super.save();

        saveNoHeader();
    }

    /**
     * The flag must have the same value here as when the bytes were written, or the body is read
     * from the wrong offset.
     */
    @Override
    protected void load() {
        if (isProcessBatchHeader())
            super.load();

        loadNoHeader();
    }

    /**
     * Reads the 116-byte body that saveNoHeader writes and discards the 80 bytes of pairs. Byte
     * and short fields are masked to their unsigned ranges, 0..255 and 0..65535, so loaded values
     * are never negative.
     */
    protected void loadNoHeader() {
        // Skip the unused gradient/offset pairs.
        for (int i = 0; i < 10; ++i) {
            mByteBuffer.getFloat();
            mByteBuffer.getFloat();
        }

        mHighLimit = mByteBuffer.getFloat();
        mLowLimit = mByteBuffer.getFloat();
        mLimitsEnabled = mByteBuffer.getShort();
        mContaminationOffset = mByteBuffer.getFloat();
        mTemperatureCoefficient = ((int) mByteBuffer.getShort()) & 0x0000FFFF;
        mReferenceTemperature = ((int) mByteBuffer.getShort()) & 0x0000FFFF;
        mTempCorrection = ((int) mByteBuffer.getShort()) & 0x0000FFFF;
        mPeakAdc = ((int) mByteBuffer.getShort()) & 0x0000FFFF;

        mReadingMode = ReadingMode.fromInteger(((int) mByteBuffer.get()) & 0x000000FF);
        mMeasurementMode = MeasurementMode.fromInteger((((int) mByteBuffer.get()) & 0x000000FF));
        mNewCal = ((int) mByteBuffer.getShort()) & 0x0000FFFF; // mNewCal is stored as a short.
        mPaperBackgroundOffset = mByteBuffer.getFloat();
        mCalTimeSeconds = mByteBuffer.getInt();
        mBresleMode = (short) (mByteBuffer.get() & 0x00FF);
        mProfileCorrection = (short) (mByteBuffer.get() & 0x00FF);
    }

    /* Getters and setters */

    public float getHighLimit() {
        return mHighLimit;
    }

    public void setHighLimit(float highLimit) {
        this.mHighLimit = highLimit;
    }

    public float getLowLimit() {
        return mLowLimit;
    }

    public void setLowLimit(float lowLimit) {
        this.mLowLimit = lowLimit;
    }

    public short getLimitsEnabled() {
        return mLimitsEnabled;
    }

    public void setLimitsEnabled(short limitsEnabled) {
        this.mLimitsEnabled = limitsEnabled;
    }

    public float getContaminationOffset() {
        return mContaminationOffset;
    }

    public void setContaminationOffset(float contaminationOffset) {
        this.mContaminationOffset = contaminationOffset;
    }

    public int getTemperatureCoefficient() {
        return mTemperatureCoefficient;
    }

    public void setTemperatureCoefficient(int temperatureCoefficient) {
        this.mTemperatureCoefficient = temperatureCoefficient;
    }

    public int getReferenceTemperature() {
        return mReferenceTemperature;
    }

    public void setReferenceTemperature(int referenceTemperature) {
        this.mReferenceTemperature = referenceTemperature;
    }

    public int getTempCorrection() {
        return mTempCorrection;
    }

    public void setTempCorrection(int tempCorrection) {
        this.mTempCorrection = tempCorrection;
    }

    public int getPeakAdc() {
        return mPeakAdc;
    }

    public void setPeakAdc(int peakAdc) {
        this.mPeakAdc = peakAdc;
    }

    public short getBresleMode() {
        return mBresleMode;
    }

    public void setBresleMode(short bresleMode) {
        this.mBresleMode = bresleMode;
    }

    public short getProfileCorrection() {
        return mProfileCorrection;
    }

    public void setProfileCorrection(short profileCorrection) {
        this.mProfileCorrection = profileCorrection;
    }

    public boolean isProcessBatchHeader() {
        return mProcessBatchHeader;
    }

    public void setProcessBatchHeader(boolean processBatchHeader) {
        this.mProcessBatchHeader = processBatchHeader;
    }

    public enum ReadingMode {
        Single,
        Quadrant,
        Scan,
        Unknown;

        /**
         * Unknown is stored as 255, which the byte cast writes as 0xFF. Loading masks it back to
         * 255, and fromInteger returns Unknown for that and every other unlisted value, so all
         * four modes survive a round trip. None of the four constants reaches the trailing -1, and
         * a null mode throws at the switch.
         */
        public static int toInteger(ReadingMode mode) {
            switch (mode) {
                case Single:
                    return 0;
                case Quadrant:
                    return 1;
                case Scan:
                    return 2;
                case Unknown:
                    return 255;
            }
            return -1;
        }

        public static ReadingMode fromInteger(int value) {
            switch (value) {
                case 0:
                    return Single;
                case 1:
                    return Quadrant;
                case 2:
                    return Scan;
                default:
                    return Unknown;
            }
        }
    }

    public enum MeasurementMode {
        SC,
        CD;

        public static int toInteger(MeasurementMode mode) {
            switch (mode) {
                case SC:
                    return 0;
                case CD:
                    return 1;
            }
            return -1 ;
        }

        /**
         * Unlike ReadingMode there is no fallback constant, so every value other than 0 or 1 gives
         * null.
         */
        public static MeasurementMode fromInteger(int value) {
            switch (value) {
                case 0:
                    return MeasurementMode.SC;
                case 1:
                    return MeasurementMode.CD;
                default:
                    return null;
            }
        }
    }

    /**
     * May return null: a new entry starts with no mode, and loading any byte other than 0 or 1
     * leaves it null until a mode is set.
     */
    public MeasurementMode getMeasurementMode() { return mMeasurementMode; }

    public void setMeasurementMode(MeasurementMode measurementMode) {
        this.mMeasurementMode = measurementMode;
    }
}
