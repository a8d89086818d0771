/*
 * Converts a batch descriptor record to and from a little-endian byte array. getBytes runs save
 * into a fresh 4096-byte scratch buffer and returns only the bytes written, and setBytes wraps the
 * caller's array and runs load. Both depend on save and load moving the same fields in the same
 * order. The rest of the class is getter and setter pairs, plus a helper that turns the
 * zero-terminated name into a String.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BatchDescriptor {
    public static short BATCH_TYPE_DATA_REFERENCE = 0x08;
    public static short BATCH_TYPE_GRID = 0x10;
    private short mMarker;
    private short mBatch;
    private short mBatchDataType;
    private short mBatchType;
    private short mBatchTypeParam;
    private short mFixedBatchPrev;
    private short mFixedBatchNext;
    private short mFixedBatchSize;
    private short mCountedAverageSize;
    /**
     * The name is held as 16-bit units, and its length sets how many shorts save writes and load
     * reads. The default 13 gives 9 shorts, 26 name bytes and two ints, 52 bytes in all.
     */
    private short[] mName = new short[13];
    private int mCreated;
    private int mTouched;

    protected ByteBuffer mByteBuffer;
    private final static int MaxMessageSize = 4096;


    /**
     * Fields are written in this fixed order and load reads the same sequence, so a field added
     * here must be added to load at the same place.
     */
    protected void save() {
        mByteBuffer.putShort(mMarker);

        mByteBuffer.putShort(mBatch);
        mByteBuffer.putShort(mBatchDataType);
        mByteBuffer.putShort(mBatchType);
        mByteBuffer.putShort(mBatchTypeParam);

        mByteBuffer.putShort(mFixedBatchPrev);
        mByteBuffer.putShort(mFixedBatchNext);
        mByteBuffer.putShort(mFixedBatchSize);
        mByteBuffer.putShort(mCountedAverageSize);

        for (int i = 0; i < mName.length; i++) {
            mByteBuffer.putShort(mName[i]);
        }

        mByteBuffer.putInt(mCreated);
        mByteBuffer.putInt(mTouched);
    }

    /**
     * An array shorter than the record makes the buffer throw BufferUnderflowException partway
     * through, with the fields read so far already replaced.
     */
    protected void load() {
        mMarker = mByteBuffer.getShort();

        mBatch = mByteBuffer.getShort();
        mBatchDataType = mByteBuffer.getShort();
        mBatchType = mByteBuffer.getShort();
        mBatchTypeParam = mByteBuffer.getShort();

        mFixedBatchPrev = mByteBuffer.getShort();
        mFixedBatchNext = mByteBuffer.getShort();
        mFixedBatchSize = mByteBuffer.getShort();
        mCountedAverageSize = mByteBuffer.getShort();

        for (int i = 0; i < mName.length; i++) {
            mName[i] = mByteBuffer.getShort();
        }

        mCreated = mByteBuffer.getInt();
        mTouched = mByteBuffer.getInt();
    }

    public byte[] getBytes() {
        mByteBuffer = ByteBuffer.allocate(MaxMessageSize);
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        save();

        // After save, the position equals the number of bytes written, 52 by default. Copying that
        // many from index 0 drops the unused part of the 4096-byte buffer.
        int pos = mByteBuffer.position();
        mByteBuffer.position(0);
        byte[] b = new byte[pos];
        mByteBuffer.get(b, 0, pos);
        return b;
    }

    public void setBytes(byte[] b) {
        mByteBuffer = ByteBuffer.wrap(b);
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        load();
    }

    public short getMarker() {
        return mMarker;
    }

    public void setMarker(short mMarker) {
        this.mMarker = mMarker;
    }

    public short getBatch() {
        return mBatch;
    }

    public void setBatch(short mBatch) {
        this.mBatch = mBatch;
    }

    public short getBatchDataType() {
        return mBatchDataType;
    }

    public void setBatchDataType(short mBatchDataType) {
        this.mBatchDataType = mBatchDataType;
    }

    public short getBatchType() {
        return mBatchType;
    }

    public void setBatchType(short mBatchType) {
        this.mBatchType = mBatchType;
    }

    public short getBatchTypeParam() {
        return mBatchTypeParam;
    }

    public void setBatchTypeParam(short mBatchTypeParam) {
        this.mBatchTypeParam = mBatchTypeParam;
    }

    public short getFixedBatchPrev() {
        return mFixedBatchPrev;
    }

    public void setFixedBatchPrev(short mFixedBatchPrev) {
        this.mFixedBatchPrev = mFixedBatchPrev;
    }

    public short getFixedBatchNext() {
        return mFixedBatchNext;
    }

    public void setFixedBatchNext(short mFixedBatchNext) {
        this.mFixedBatchNext = mFixedBatchNext;
    }

    public short getFixedBatchSize() {
        return mFixedBatchSize;
    }

    public void setFixedBatchSize(short mFixedBatchSize) {
        this.mFixedBatchSize = mFixedBatchSize;
    }

    public short getCountedAverageSize() {
        return mCountedAverageSize;
    }

    public void setCountedAverageSize(short mCountedAverageSize) {
        this.mCountedAverageSize = mCountedAverageSize;
    }

    public short[] getName() {
        return mName;
    }

    /**
     * The array is kept as given, so its length decides how many name shorts later save and load
     * calls move.
     */
    public void setName(short[] mName) {
        this.mName = mName;
    }

    public int getCreated() {
        return mCreated;
    }

    public void setCreated(int mCreated) {
        this.mCreated = mCreated;
    }

    public int getTouched() {
        return mTouched;
    }

    public void setTouched(int mTouched) {
        this.mTouched = mTouched;
    }

    /**
     * Casts each 16-bit unit to a char and stops at the first zero, so {0x41, 0x42, 0, ...} gives
     * "AB". If there is no zero, all units are used.
     */
    public String getNameAsString() {
        String s = "";
        for (int i = 0; i < mName.length; i++) {
            if (mName[i] == 0x00) {
                break;
            } else {
                s += (char)mName[i];
            }
        }
        return s;
    }
}
