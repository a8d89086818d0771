/*
 * Serializes the common batch entry header: two marker bytes, a 16-bit index and a 32-bit time, 8
 * bytes little-endian. Subclasses override save and load and call super first, so their own fields
 * follow the header. The inherited getBytes and setBytes run whichever override the object has.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BatchEntry {
    public static final byte BatchEntryBlank = (byte)0xff;
    public static final byte BatchEntryDeletedTag = 0x05;
    public static final byte BatchEntryBatch = (byte)0xbb;

    public static final byte BatchEntryActive = (byte)0xa5;
    /**
     * These are the single-bit values 0x01, 0x02 and 0x04, so they can be combined with OR and
     * tested with AND.
     */
    public static final byte BatchEntryPostCalBit = 0x01;
    public static final byte BatchCalibrationEntryBit = 0x02;
    public static final byte BatchEntryReopenedBit = 0x04;

    /**
     * load fills this array in place, so its length, two by default, sets how many marker bytes
     * are read and written.
     */
    private byte[] mMarker = new byte[2];
    private short mIndex;
    private int mTime;

    protected ByteBuffer mByteBuffer;
    private final static int MaxMessageSize = 512;

    public static final int SenseResistance = 33000;
    public static final double AdcMultiplier = 0.05035400391;

    protected void save() {
        mByteBuffer.put(mMarker);
        mByteBuffer.putShort(mIndex);
        mByteBuffer.putInt(mTime);
    }

    protected void load() {
        mByteBuffer.get(mMarker);
        mIndex = mByteBuffer.getShort();
        mTime = mByteBuffer.getInt();
    }

    public byte[] getBytes() {
        mByteBuffer = ByteBuffer.allocate(MaxMessageSize);
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        save();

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

    public byte[] getMarker() {
        return mMarker;
    }

    public void setMarker(byte[] mMarker) {
        this.mMarker = mMarker;
    }

    public short getIndex() {
        return mIndex;
    }

    public void setIndex(short mIndex) {
        this.mIndex = mIndex;
    }

    public int getTime() {
        return mTime;
    }

    public void setTime(int mTime) {
        this.mTime = mTime;
    }
}
