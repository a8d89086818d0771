/*
 * Extends the 8-byte BatchEntry header with three floats (reading, scan max, scan min), a mode
 * byte, stability and status shorts and a spare byte. That makes 26 bytes in all: 8 + 12 + 1 + 2 +
 * 2 + 1. save and load move these fields in the same order after the header, so the inherited
 * getBytes and setBytes carry the whole entry.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

public class BatchReadingEntry500 extends BatchEntry {
    /**
     * Values for mMeasurementMode. The byte is stored and read back with no check against them.
     */
    public static final byte MeasurementModePE = 0;
    public static final byte MeasurementModeEE = 1;
    public static final byte MeasurementModeVelocity = 2;
    public static final byte MeasurementModeIE = 3;
    public static final byte MeasurementModePlas = 4;

    private float mReading;
    private float mScanMax;
    private float mScanMin;
    private byte  mMeasurementMode;
    private short mStability;
    private short mStatus;
    private byte  mSpare;


    @Override
    protected void save() {
        super.save();

        mByteBuffer.putFloat(mReading);
        mByteBuffer.putFloat(mScanMax);
        mByteBuffer.putFloat(mScanMin);
        // The single mode byte sits between the floats and the shorts. The shorts after it
        // therefore fall on odd offsets: stability starts at byte 21, status at 23, and the spare
        // byte ends the entry at 25.
        mByteBuffer.put(mMeasurementMode);
        mByteBuffer.putShort(mStability);
        mByteBuffer.putShort(mStatus);
        mByteBuffer.put(mSpare);
    }

    @Override
    protected void load() {
        super.load();

        mReading = mByteBuffer.getFloat();
        mScanMax = mByteBuffer.getFloat();
        mScanMin = mByteBuffer.getFloat();
        mMeasurementMode = mByteBuffer.get();
        // Stability and status are read signed, unlike the masked 16-bit fields of the other
        // entries, so 0xFFFF comes back as -1.
        mStability = mByteBuffer.getShort();
        mStatus = mByteBuffer.getShort();
        mSpare = mByteBuffer.get();
    }

    public float getReading() {
        return mReading;
    }

    public void setReading(float mReading) {
        this.mReading = mReading;
    }

    public float getScanMax() {
        return mScanMax;
    }

    public void setScanMax(float mScanMax) {
        this.mScanMax = mScanMax;
    }

    public float getScanMin() {
        return mScanMin;
    }

    public void setScanMin(float mScanMin) {
        this.mScanMin = mScanMin;
    }

    public byte getMeasurementMode() {
        return mMeasurementMode;
    }

    public void setMeasurementMode(byte mMeasurementMode) {
        this.mMeasurementMode = mMeasurementMode;
    }

    public short getStability() {
        return mStability;
    }

    public void setStability(short mStability) {
        this.mStability = mStability;
    }

    public short getStatus() {
        return mStatus;
    }

    public void setStatus(short mStatus) {
        this.mStatus = mStatus;
    }

    public byte getSpare() {
        return mSpare;
    }

    public void setSpare(byte mSpare) {
        this.mSpare = mSpare;
    }
}
