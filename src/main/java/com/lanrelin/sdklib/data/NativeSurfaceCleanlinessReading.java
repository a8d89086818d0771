package com.lanrelin.sdklib.data;

import com.lanrelin.sdklib.data.batch.Batch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Surface cleanliness reading: the conductivity values of one profile scan, packed into mData as
 * little-endian floats after a 2-byte count. A full scan is a 4 x 4 grid in rows from the top
 * left; the columns are the mean of all values, then the means of quadrants 1 to 4 (top left, top
 * right, bottom left, bottom right).
 */
public class NativeSurfaceCleanlinessReading extends NativeReading {

    /**
     * Values in a full profile scan.
     */
    public static int GaugeReadingCount = 16;

    private float[] mReadings = new float[0];

    public NativeSurfaceCleanlinessReading(int numValues, Batch batch) {
        super(numValues, batch);
    }

    @Override
    public void initialise(int row, int id, int year, int month, int day, int hour, int minute, int second,
                           int flags, boolean hasTime, int modified, String type, double longitude, double latitude, byte[] logBuffer) {
        super.initialise(row, id, year, month, day, hour, minute, second, flags, hasTime, modified, type, longitude, latitude, logBuffer);

        // Without a log buffer only the column values are known.
        if (logBuffer == null || logBuffer.length < 2) {
            mReadings = new float[0];
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(logBuffer);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        mReadings = new float[buffer.getShort()];
        for (int i = 0; i < mReadings.length; ++i) {
            mReadings[i] = buffer.getFloat();
        }
    }

    /**
     * Takes the scan's values (any count) and sets the column values from them.
     */
    public void initialiseSurfaceCleanliness(float[] values) {
        mReadings = values != null ? values.clone() : new float[0];

        ByteBuffer buffer = ByteBuffer.allocate(2 + 4 * mReadings.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) mReadings.length);
        for (float value : mReadings) {
            buffer.putFloat(value);
        }
        mData = buffer.array();

        double overall = 0;
        for (float value : mReadings) {
            overall += value;
        }
        overall = mReadings.length > 0 ? overall / mReadings.length : 0;
        setColumn(0, overall);
        // A scan that is no even square grid has no quadrants: they take the overall value.
        int side = (int) Math.round(Math.sqrt(mReadings.length));
        int half = side * side == mReadings.length && side % 2 == 0 ? side / 2 : 0;
        setColumn(1, half > 0 ? mean(side, 0, 0, half) : overall);
        setColumn(2, half > 0 ? mean(side, 0, half, half) : overall);
        setColumn(3, half > 0 ? mean(side, half, 0, half) : overall);
        setColumn(4, half > 0 ? mean(side, half, half, half) : overall);
    }

    /**
     * The overall conductivity, the mean of all values.
     */
    public double getConductivity() {
        return mValue[0];
    }

    /**
     * True when the reading holds a profile scan of more than one value.
     */
    public boolean isIsExtendedReading() {
        return mReadings.length > 1;
    }

    /**
     * Mean of the size x size square at (top, left) of a grid with the given side.
     */
    private double mean(int side, int top, int left, int size) {
        double sum = 0;
        for (int r = top; r < top + size; r++) {
            for (int c = left; c < left + size; c++) {
                sum += mReadings[r * side + c];
            }
        }
        return sum / (size * size);
    }

    private void setColumn(int column, double value) {
        if (column < mValue.length) {
            mValue[column] = value;
        }
    }
}
