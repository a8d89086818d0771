/*
 * Extends the BatchEntry header with min, mean and max arrays of four floats each, plus a 32-bit
 * count. The result is a 60-byte entry (8 + 3 × 16 + 4).
 */
package com.lanrelin.sdklib.comms.mablethorpe;

public class BatchReadingEntry480 extends BatchEntry {
    /**
     * Positions within each of the three arrays. ReadingCount is the array length that save and
     * load use.
     */
    public final static int ReadingIndex20 = 0;
    public final static int ReadingIndex60 = 1;
    public final static int ReadingIndex85 = 2;
    public final static int ReadingIndexHaze = 3;
    public final static int ReadingCount = 4;

    /**
     * These are null until load runs or a setter supplies them. save needs all three to be
     * non-null with at least ReadingCount elements.
     */
    private float[] mMin;
    private float[] mMax;
    private float[] mMean;
    private int     mCount;

    @Override
    protected void save() {
        super.save();

        int i;
        // The wire order is min, mean, max, not the field order, and load reads them the same way.
        for (i = 0; i < ReadingCount; i++) {
            mByteBuffer.putFloat(mMin[i]);
        }
        for (i = 0; i < ReadingCount; i++) {
            mByteBuffer.putFloat(mMean[i]);
        }
        for (i = 0; i < ReadingCount; i++) {
            mByteBuffer.putFloat(mMax[i]);
        }
        mByteBuffer.putInt(mCount);
    }

    @Override
    protected void load() {
        super.load();

        // load creates fresh arrays every time, so arrays returned by earlier getter calls are not
        // overwritten.
        mMin = new float[ReadingCount];
        mMax = new float[ReadingCount];
        mMean = new float[ReadingCount];

        int i;
        for (i = 0; i < ReadingCount; i++) {
            mMin[i] = mByteBuffer.getFloat();
        }
        for (i = 0; i < ReadingCount; i++) {
            mMean[i] = mByteBuffer.getFloat();
        }
        for (i = 0; i < ReadingCount; i++) {
            mMax[i] = mByteBuffer.getFloat();
        }
        mCount = mByteBuffer.getInt();
    }

    public float[] getMin() {
        return mMin;
    }

    public void setMin(float[] mMin) {
        this.mMin = mMin;
    }

    public float[] getMax() {
        return mMax;
    }

    public void setMax(float[] mMax) {
        this.mMax = mMax;
    }

    public float[] getMean() {
        return mMean;
    }

    public void setMean(float[] mMean) {
        this.mMean = mMean;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int mCount) {
        this.mCount = mCount;
    }
}
