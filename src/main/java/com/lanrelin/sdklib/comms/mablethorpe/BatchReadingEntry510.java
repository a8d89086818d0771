/*
 * Holds one batch reading record of a fixed binary layout and converts it to and from the shared
 * byte buffer inherited from BatchEntry. save and load each call the base class first, then write
 * or read the eight fields below in the same order, so the fields follow whatever BatchEntry puts
 * before them. That order is the wire format, and the two methods must change together. The masks
 * split the packed layer attributes byte into its two 4-bit halves.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

public class BatchReadingEntry510 extends BatchEntry {
    // reading data structure

    private float mPressure;
    /**
     * Serialised size after the base fields is 16 bytes: float 4, readingResult 2, two single
     * bytes 2, then four shorts 8.
     */
    private short mReadingResult;
    private byte mPercentageAttributes;
    private byte mLayerAttributes;

    private short mDuration;
    private short mPage;
    private short mOffset;
    private short mNumberOfEntries;

    /**
     * The adhesive value is the low nibble and the cohesive value is the high nibble shifted down
     * by 4; for a stored byte 0x3A, 0x3A & 0x0F gives 10 and (0x3A & 0xF0) >> 4 gives 3. The int
     * masks also drop the sign-extended bits of a negative byte, so both results stay in 0..15.
     */
    public static int LAYER_ATTRIBUTES_ADHESIVE_MASK = 0x0F;
    public static int LAYER_ATTRIBUTES_COHESIVE_MASK = 0xF0;
    public static int LAYER_ATTRIBUTE_COHESIVE_SHIFT = 4;

    //------------------------------------------------------------------------------
    protected void save() {
        // The base fields must go first so that load, which also calls the base first, reads them
        // back at the same offsets.
        super.save();

        mByteBuffer.putFloat(mPressure);
        mByteBuffer.putShort(mReadingResult);
        mByteBuffer.put(mPercentageAttributes);
        mByteBuffer.put(mLayerAttributes);
        mByteBuffer.putShort(mDuration);
        mByteBuffer.putShort(mPage);
        mByteBuffer.putShort(mOffset);
        mByteBuffer.putShort(mNumberOfEntries);
    }

    //------------------------------------------------------------------------------
    protected void load() {
        // The base class reads first, leaving the buffer positioned at this record's own fields.
        super.load();

        mPressure = mByteBuffer.getFloat();
        mReadingResult = mByteBuffer.getShort();
        mPercentageAttributes = mByteBuffer.get();
        mLayerAttributes = mByteBuffer.get();
        mDuration = mByteBuffer.getShort();
        mPage = mByteBuffer.getShort();
        mOffset = mByteBuffer.getShort();
        mNumberOfEntries = mByteBuffer.getShort();
    }

    //------------------------------------------------------------------------------
    public float getPressure() {
        return mPressure;
    }

    public void setPressure(float pressure) {
        this.mPressure = pressure;
    }

    public short getReadingResult() {
        return mReadingResult;
    }

    public void setReadingResult(short readingResult) {
        this.mReadingResult = readingResult;
    }

    public byte getPercentageAttributes() {
        return mPercentageAttributes;
    }

    public void setPercentageAttributes(byte percentageAttributes) {
        this.mPercentageAttributes = percentageAttributes;
    }

    /**
     * Returned as the raw packed byte, which may be negative; apply the masks to get the two
     * nibbles.
     */
    public byte getLayerAttributes() {
        return mLayerAttributes;
    }

    public void setLayerAttributes(byte layerAttributes) {
        this.mLayerAttributes = layerAttributes;
    }

    public short getDuration() {
        return mDuration;
    }

    public void setDuration(short duration) {
        this.mDuration = duration;
    }

    public short getPage() {
        return mPage;
    }

    public void setPage(short page) {
        this.mPage = page;
    }

    public short getOffset() {
        return mOffset;
    }

    public void setOffset(short offset) {
        this.mOffset = offset;
    }

    public short getNumberOfEntries() {
        return mNumberOfEntries;
    }

    public void setNumberOfEntries(short numberOfEntries) {
        this.mNumberOfEntries = numberOfEntries;
    }


}
