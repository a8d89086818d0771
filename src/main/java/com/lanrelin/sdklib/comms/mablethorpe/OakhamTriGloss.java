package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Min, mean and max for 4 readings plus a count, fixed at 52 bytes.
 */
public class OakhamTriGloss {
    // The number of readings in the set
    private static final int ReadingCount = 4;
    /**
     * 52 is 3 x 4 floats x 4 bytes = 48 plus a 4-byte int. getBytes allocates exactly this, so the
     * buffer is full after save.
     */
    public static final int Size = 52;

    // minimum values
    private float[] mMin;

    // mean values
    private float[] mMean;

    // maximum values
    private float[] mMax;

    // count
    private int mCount;

    // all messages have a byte buffer for the data
    private ByteBuffer mByteBuffer;

    //------------------------------------------------------------------------------
    private void save() {
        int ii = 0;

        // minimum
        for (ii = 0; ii < ReadingCount; ++ii) {
            // Each array needs at least 4 elements, otherwise ArrayIndexOutOfBoundsException.
            mByteBuffer.putFloat(mMin[ii]);
        }

        // mean
        for (ii = 0; ii < ReadingCount; ++ii) {
            mByteBuffer.putFloat(mMean[ii]);
        }

        // maximum
        for (ii = 0; ii < ReadingCount; ++ii) {
            mByteBuffer.putFloat(mMax[ii]);
        }

        // count
        mByteBuffer.putInt(mCount);
    }

    //------------------------------------------------------------------------------
    private void load() {
        // Reads 52 bytes starting at the offset given to setBytes, so several records can share
        // one array, for example the second at offset 52. Fewer than 52 bytes remaining throws
        // BufferUnderflowException.
        int ii = 0;

        // create the arrays
        mMin = new float[ReadingCount];
        mMean = new float[ReadingCount];
        mMax = new float[ReadingCount];

        // get minimum
        for (ii = 0; ii < ReadingCount; ++ii) {
            mMin[ii] = mByteBuffer.getFloat();
        }

        // get mean
        for (ii = 0; ii < ReadingCount; ++ii) {
            mMean[ii] = mByteBuffer.getFloat();
        }

        // get maximum
        for (ii = 0; ii < ReadingCount; ++ii) {
            mMax[ii] = mByteBuffer.getFloat();
        }

        // count
        mCount = mByteBuffer.getInt();
    }

    //------------------------------------------------------------------------------
    public byte[] getBytes() {
        // allocate a byte buffer fr the maximum message size
        mByteBuffer = ByteBuffer.allocate(Size);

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

        return actualBuffer;
    }

    //------------------------------------------------------------------------------
    public void setBytes(byte[] byteBuffer, int offset) {
        // wrap the buffer in a bytebuffer
        mByteBuffer = ByteBuffer.wrap(byteBuffer);

        // ALL bytes contain all internals as little endian
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // set the offset
        ((Buffer) mByteBuffer).position(offset);

        // de-serialise
        load();
    }

    /**
     * This returns the stored array itself, not a copy.
     */
    public float[] getMin() {
        return mMin;
    }

    public void setMin(float[] mMin) {
        this.mMin = mMin;
    }

    public float[] getMean() {
        return mMean;
    }

    public void setMean(float[] mean) {
        this.mMean = mean;
    }

    public float[] getMax() {
        return mMax;
    }

    public void setMax(float[] mMax) {
        this.mMax = mMax;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }
}
