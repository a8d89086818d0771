/*
 * Extends the 8-byte BatchEntry header with three floats and four 16-bit fields, making a 28-byte
 * entry (8 + 3 × 4 + 4 × 2). save and load handle these fields after the header through super, so
 * the inherited getBytes and setBytes cover the whole entry.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

public class BatchReadingEntry130MK2 extends BatchEntry {
    private float mConductivity;
    private float mMax;
    private float mMin;
    private int mScanFlags;
    private int mPage;
    private int mOffset;
    private int mNumberOfEntries;

    @Override
    protected void save() {
        super.save();
        mByteBuffer.putFloat(mConductivity);
        mByteBuffer.putFloat(mMax);
        mByteBuffer.putFloat(mMin);
        // Scan flags, page, offset and entry count are held as ints but written as their low 16
        // bits, so a value such as 65536 is written as 0.
        mByteBuffer.putShort((short)mScanFlags);
        mByteBuffer.putShort((short)mPage);
        mByteBuffer.putShort((short)mOffset);
        mByteBuffer.putShort((short)mNumberOfEntries);
    }

    @Override
    protected void load() {
        super.load();
        mConductivity = mByteBuffer.getFloat();
        mMax = mByteBuffer.getFloat();
        mMin = mByteBuffer.getFloat();
        // The 0xffff mask reads each field unsigned, so 0xFFFF comes back as 65535. Values from 0
        // to 65535 round-trip exactly.
        mScanFlags = (int)mByteBuffer.getShort() & 0xffff;
        mPage = (int)mByteBuffer.getShort() & 0xffff;
        mOffset = (int)mByteBuffer.getShort() & 0xffff;
        mNumberOfEntries = (int)mByteBuffer.getShort() & 0xffff;
    }

    public float getConductivity() {
        return mConductivity;
    }

    public void setConductivity(float mConductivity) {
        this.mConductivity = mConductivity;
    }

    public float getMax() {
        return mMax;
    }

    public void setMax(float mMax) {
        this.mMax = mMax;
    }

    public float getMin() {
        return mMin;
    }

    public void setMin(float mMin) {
        this.mMin = mMin;
    }

    public int getScanFlags() {
        return mScanFlags;
    }

    public void setScanFlags(int mScanFlags) {
        this.mScanFlags = mScanFlags;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int mPage) {
        this.mPage = mPage;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int mOffset) {
        this.mOffset = mOffset;
    }

    public int getNumberOfEntries() {
        return mNumberOfEntries;
    }

    public void setNumberOfEntries(int mNumberOfEntries) {
        this.mNumberOfEntries = mNumberOfEntries;
    }
}
