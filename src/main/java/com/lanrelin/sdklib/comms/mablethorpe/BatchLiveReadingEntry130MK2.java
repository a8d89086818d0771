/*
 * Converts one live reading, made of a 16-bit index, four floats and a 32-bit status, to and from
 * a little-endian byte array. It has no BatchEntry header, so the record starts straight at the
 * index. getBytes writes through save into a fresh 512-byte buffer and returns only the bytes
 * written. setBytes reads the given array through load.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BatchLiveReadingEntry130MK2 {
    /**
     * Record length matching save: 2 index bytes plus 4 floats of 4 bytes plus 4 status bytes,
     * which is 22.
     */
    public static final int SizeOf = 22;

    /**
     * Only load sets this, reading the 16-bit field unsigned (0 to 65535). save writes its low 16
     * bits back.
     */
    private int mIndex;
    private float mConductivity;
    private float mTemperature;
    private float mResistance;
    private float mADCAverage;
    private int   mStatus;

    private ByteBuffer      mByteBuffer;
    private final static int MaxMessageSize = 512;


    protected void save() {
        mByteBuffer.putShort((short)mIndex);
        mByteBuffer.putFloat(mConductivity);
        mByteBuffer.putFloat(mTemperature);
        mByteBuffer.putFloat(mResistance);
        mByteBuffer.putFloat(mADCAverage);
        mByteBuffer.putInt(mStatus);
    }

    protected void load() {
        mIndex = (int)mByteBuffer.getShort() & 0xffff;
        mConductivity = mByteBuffer.getFloat();
        mTemperature = mByteBuffer.getFloat();
        mResistance = mByteBuffer.getFloat();
        mADCAverage = mByteBuffer.getFloat();
        mStatus = mByteBuffer.getInt();
    }

    public byte[] getBytes() {
        mByteBuffer = ByteBuffer.allocate(MaxMessageSize);
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        save();

        // After save the position is 22, equal to SizeOf.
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

    public float getConductivity() {
        return mConductivity;
    }

    public void setConductivity(float mConductivity) {
        this.mConductivity = mConductivity;
    }

    public float getTemperature() {
        return mTemperature;
    }

    public void setTemperature(float mTemperature) {
        this.mTemperature = mTemperature;
    }

    public float getResistance() {
        return mResistance;
    }

    public void setResistance(float mResistance) {
        this.mResistance = mResistance;
    }

    public float getADCAverage() {
        return mADCAverage;
    }

    public void setADCAverage(float mADCAverage) {
        this.mADCAverage = mADCAverage;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

}
