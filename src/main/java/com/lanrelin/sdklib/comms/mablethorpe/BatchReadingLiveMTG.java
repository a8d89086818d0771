/*
 * Serialises one live reading into a little-endian byte array and parses it back, with no base
 * class and no header in front of the fields. getBytes makes a new buffer, calls save and copies
 * out just the bytes written. setBytes wraps the caller's array and calls load from its first
 * byte. Both rely on the mByteBuffer field that the entry method sets, and on one shared field
 * order. The 18-byte layout is the same as in BatchReadingLive500 and in BatchReadingEntryMTG
 * without its base fields.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BatchReadingLiveMTG {
    /**
     * Only a limit for the scratch buffer; the record itself is 18 bytes, so getBytes returns an
     * 18-byte array.
     */
    private static final int MaxMessageSize = 512;
    // reading data structure
    public static final byte MeasurementModePE = 0;
    public static final byte MeasurementModeEE = 1;
    public static final byte MeasurementModeVelocity = 2;
    public static final byte MeasurementModeIE = 3;
    public static final byte MeasurementModePlas = 4;
    /**
     * The order here is the order on the wire: three 4-byte floats, a mode byte, two 2-byte shorts
     * and one spare byte.
     */
    private float mReading;
    private float mScanMax;
    private float mScanMin;
    private byte mMeasurementMode;
    private short mStability;
    private short mStatus;
    private byte mSpare;

    // all messages have a byte buffer for the data
    protected ByteBuffer mByteBuffer;

    //------------------------------------------------------------------------------
    public byte[] getBytes() {
        // allocate a byte buffer fr the maximum message size
        mByteBuffer = ByteBuffer.allocate(MaxMessageSize);

        // except bytes are always little endian
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // serialise the data
        save();

        // get the actual serialised size
        int actualSize = mByteBuffer.position();

        // reset the byte buffer position, ready to read contents
        ((Buffer) mByteBuffer).position(0);

        // create an actual size buffer
        byte[] actualBuffer = new byte[actualSize];

        // get the contents of the byte buffer
        mByteBuffer.get(actualBuffer, 0, actualSize);

        // The copy stops at the position reached by save, so no unused capacity is returned.
        return actualBuffer;
    }

    //------------------------------------------------------------------------------
    public void setBytes(byte[] byteBuffer) {
        // wrap the buffer in a bytebuffer
        mByteBuffer = ByteBuffer.wrap(byteBuffer);

        // ALL bytes contain all internals as little endian
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // de-serialise
        load();
    }

    //------------------------------------------------------------------------------
    protected void save() {
        // Must stay in step with load. Swapping any two writes would make a peer reading this
        // order put values into the wrong fields.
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
        // The buffer is a fresh wrap of the setBytes array at position 0. Fewer than 18 bytes
        // throws BufferUnderflowException once a get runs past the end, and bytes beyond 18 are
        // never read.
        mReading = mByteBuffer.getFloat();
        mScanMax = mByteBuffer.getFloat();
        mScanMin = mByteBuffer.getFloat();
        // The mode byte is stored as received, without range checking against the constants.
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
