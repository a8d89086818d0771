/*
 * Holds one batch reading record with a reading value, a scan range, a measurement mode and status
 * words, stored after the fields of the BatchEntry base. save and load call the base first, then
 * write or read an 18-byte block in one fixed order: three floats, the mode byte, two shorts and a
 * spare byte. Any change to one method's order has to be made in the other.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

public class BatchReadingEntryMTG extends BatchEntry {
    // reading data structure
    public static final byte MeasurementModePE = 0;
    /**
     * Values for mMeasurementMode; nothing in this class checks that a stored or loaded mode is
     * one of these five.
     */
    public static final byte MeasurementModeEE = 1;
    public static final byte MeasurementModeVelocity = 2;
    public static final byte MeasurementModeIE = 3;
    public static final byte MeasurementModePlas = 4;

    /**
     * Field order here matches the order in save and load: 4 + 4 + 4 + 1 + 2 + 2 + 1 = 18 bytes.
     */
    private float mReading;
    private float mScanMax;
    private float mScanMin;
    private byte mMeasurementMode;
    private short mStability;
    private short mStatus;
    private byte mSpare;

    //------------------------------------------------------------------------------
    protected void save() {
        // The base class writes first, so this record's bytes follow its data in the buffer.
        super.save();

        mByteBuffer.putFloat(mReading);
        mByteBuffer.putFloat(mScanMax);
        mByteBuffer.putFloat(mScanMin);
        mByteBuffer.put(mMeasurementMode);
        mByteBuffer.putShort(mStability);
        mByteBuffer.putShort(mStatus);
        mByteBuffer.put(mSpare);
    }

    //------------------------------------------------------------------------------
    protected void load() {
        // Must mirror save: the base class reads first, then the same 18 bytes in the same order.
        super.load();

        mReading = mByteBuffer.getFloat();
        mScanMax = mByteBuffer.getFloat();
        mScanMin = mByteBuffer.getFloat();
        mMeasurementMode = mByteBuffer.get();
        mStability = mByteBuffer.getShort();
        mStatus = mByteBuffer.getShort();
        mSpare = mByteBuffer.get();
    }

    //------------------------------------------------------------------------------
    public float getReading() {
        return mReading;
    }

    public void setReading(float reading) {
        this.mReading = reading;
    }

    public float getScanMax() {
        return mScanMax;
    }

    public void setScanMax(float scanMax) {
        this.mScanMax = scanMax;
    }

    public float getScanMin() {
        return mScanMin;
    }

    public void setScanMin(float scanMin) {
        this.mScanMin = scanMin;
    }

    public byte getMeasurementMode() {
        return mMeasurementMode;
    }

    /**
     * Accepts any byte, including values outside the MeasurementMode constants.
     */
    public void setMeasurementMode(byte measurementMode) {
        this.mMeasurementMode = measurementMode;
    }

    public short getStability() {
        return mStability;
    }

    public void setStability(short stability) {
        this.mStability = stability;
    }

    public short getStatus() {
        return mStatus;
    }

    public void setStatus(short status) {
        this.mStatus = status;
    }

    public byte getSpare() {
        return mSpare;
    }

    public void setSpare(byte spare) {
        this.mSpare = spare;
    }


}
