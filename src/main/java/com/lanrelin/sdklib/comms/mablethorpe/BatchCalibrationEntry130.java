/*
 * Holds one calibration record and copies it to and from the inherited mByteBuffer after whatever
 * the base class writes or reads first. save and load handle the same fields in the same order and
 * must stay in step. A change of order, type or width in one must be mirrored in the other, or
 * every later field is read from the wrong offset. The fields themselves are plain values reached
 * through the getters and setters.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

public class BatchCalibrationEntry130 extends BatchEntry {

    private float[] mGradients = new float[3];
    private float[] mOffsets = new float[3];
    private float mHighLimit;
    private float mLowLimit;
    private short mLimitsEnabled;
    private float mContaminationOffset;
    private int mTemperatureCoefficient;
    private int mReferenceTemperature;
    private int mTempCorrection;
    private int mPeakAdc;
    private int mCalTime;

    /**
     * Appends 50 bytes after the base data: three gradient floats, three offset floats, two limit
     * floats, the limits short, the contamination float, four 16-bit values and the calibration
     * time int. The four int fields keep only their low 16 bits, so 70000 is written as 4464.
     */
    @Override
    protected void save() {
        super.save();
        for (int i = 0; i < mGradients.length; i++)
            mByteBuffer.putFloat(mGradients[i]);
        for (int i = 0; i < mOffsets.length; i++)
            mByteBuffer.putFloat(mOffsets[i]);
        mByteBuffer.putFloat(mHighLimit);
        mByteBuffer.putFloat(mLowLimit);
        mByteBuffer.putShort(mLimitsEnabled);
        mByteBuffer.putFloat(mContaminationOffset);
        mByteBuffer.putShort((short) mTemperatureCoefficient);
        mByteBuffer.putShort((short) mReferenceTemperature);
        mByteBuffer.putShort((short) mTempCorrection);
        mByteBuffer.putShort((short) mPeakAdc);
        mByteBuffer.putInt(mCalTime);
    }

    /**
     * Reads the layout save writes and masks each 16-bit value to 0..65535, so a stored 0xFFFF
     * loads as 65535 rather than -1. The arrays are filled in place, so an array passed to
     * setGradients or setOffsets is overwritten, and that array's length sets how many floats are
     * read.
     */
    @Override
    protected void load() {
        super.load();
        for (int i = 0; i < mGradients.length; i++)
            mGradients[i] = mByteBuffer.getFloat();
        for (int i = 0; i < mOffsets.length; i++)
            mOffsets[i] = mByteBuffer.getFloat();
        mHighLimit = mByteBuffer.getFloat();
        mLowLimit = mByteBuffer.getFloat();
        mLimitsEnabled = mByteBuffer.getShort();
        mContaminationOffset = mByteBuffer.getFloat();
        mTemperatureCoefficient = ((int) mByteBuffer.getShort()) & 0x0000FFFF;
        mReferenceTemperature = ((int) mByteBuffer.getShort()) & 0x0000FFFF;
        mTempCorrection = ((int) mByteBuffer.getShort()) & 0x0000FFFF;
        mPeakAdc = ((int) mByteBuffer.getShort()) & 0x0000FFFF;
        mCalTime = mByteBuffer.getInt();
    }

    /* Getters and setters */

    public float[] getGradients() { return mGradients; }

    /**
     * Keeps the given array itself, not a copy. save writes every element, so an array that does
     * not hold exactly three floats changes the record size and shifts every field after it.
     */
    public void setGradients(float[] gradients) {
        this.mGradients = gradients;
    }

    public float[] getOffsets() {
        return mOffsets;
    }

    public void setOffsets(float[] offsets) {
        this.mOffsets = offsets;
    }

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

    public int getCalTime() { return mCalTime; }

    public void setCalTime(int calTime) {
        this.mCalTime = calTime;
    }
}
