/*
 * Adds three 16-bit fields after the 8-byte BatchEntry header, making a 14-byte entry: ADC
 * reading, temperature and paper size.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

public class BatchReadingEntry130 extends BatchEntry {
    /**
     * Values for mPaperSize, which is stored as a signed short without checks.
     */
    public final static short PaperSizeNone = 0;
    public final static short PaperSizeQuarter = 1;
    public final static short PaperSizeHalf = 2;
    public final static short PaperSizeFull = 3;

    private int mADCReading;
    private int mTemperature;
    private short mPaperSize;

    @Override
    protected void save() {
        super.save();

        // The ints are cut to their low 16 bits on write, so values above 65535 do not round-trip.
        mByteBuffer.putShort((short)mADCReading);
        mByteBuffer.putShort((short)mTemperature);
        mByteBuffer.putShort(mPaperSize);
    }

    @Override
    protected void load() {
        super.load();

        // ADC reading and temperature are read unsigned, so 0xFFFF gives 65535 rather than -1.
        // Paper size keeps its sign.
        mADCReading = (int)mByteBuffer.getShort() & 0xffff;
        mTemperature = (int)mByteBuffer.getShort() & 0xffff;
        mPaperSize = mByteBuffer.getShort();
    }

    public int getADCReading() {
        return mADCReading;
    }

    public void setADCReading(int mADCReading) {
        this.mADCReading = mADCReading;
    }

    public int getTemperature() {
        return mTemperature;
    }

    public void setTemperature(int mTemperature) {
        this.mTemperature = mTemperature;
    }

    public short getPaperSize() {
        return mPaperSize;
    }

    public void setPaperSize(short mPaperSize) {
        this.mPaperSize = mPaperSize;
    }
}
