package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Layout is short number 2, name 13 x 2 = 26, three float arrays 3 x 4 x 4 = 48, and int 4. That
 * totals 80 bytes, well under 512.
 */
public class OakhamStatsSet {
    private static final int MaxStatsSize = 512;

    // The number of readings in the set
    private static final int ReadingCount = 4;

    // The number of characters in the name
    private static final int NameLength = 13;

    // Standard number
    private short mStandardNumber;

    // standard name
    private String mStandardName;

    // minimum thicknesses
    private float[] mStandardMin;

    // nominal thicknesses
    private float[] mStandardNominal;

    // maximum thicknesses
    private float[] mStandardHigh;

    // automatic
    private int mAutomatic;

    // all messages have a byte buffer for the data
    private ByteBuffer mByteBuffer;

    //------------------------------------------------------------------------------
    private void save() {
        int ii = 0;

        mByteBuffer.putShort(mStandardNumber);

        // Every one of the 13 slots is always written. Longer names are cut to 13 characters and
        // shorter ones are zero padded. A null name throws NullPointerException.
        for (ii = 0; ii < NameLength; ++ii) {
            // pad with zeros past the end of the name
            if (ii < mStandardName.length()) {
                // Each char is stored as a 16-bit little endian code unit.
                mByteBuffer.putShort((short)mStandardName.charAt(ii));
            } else {
                mByteBuffer.putShort((short)0);
            }
        }

        // minimum
        for (ii = 0; ii < ReadingCount; ++ii) {
            // Each array needs at least 4 elements, otherwise ArrayIndexOutOfBoundsException.
            // Extra elements are not written.
            mByteBuffer.putFloat(mStandardMin[ii]);
        }

        // nominal
        for (ii = 0; ii < ReadingCount; ++ii) {
            mByteBuffer.putFloat(mStandardNominal[ii]);
        }

        // maximum
        for (ii = 0; ii < ReadingCount; ++ii) {
            mByteBuffer.putFloat(mStandardHigh[ii]);
        }

        // automatic
        mByteBuffer.putInt(mAutomatic);
    }

    //------------------------------------------------------------------------------
    private void load() {
        int ii = 0;

        mStandardNumber = mByteBuffer.getShort();

        // All 13 slots are read even past the terminator, so the position lands on the first
        // float.
        char[] nameValue = new char[NameLength];

        // get the name
        for (ii = 0; ii < NameLength; ii++) {
            nameValue[ii] = (char)mByteBuffer.getShort();
        }

        // build the string value
        mStandardName = "";

        // build the string value
        for (ii = 0; ii < NameLength; ++ii) {
            // Only the first zero char ends the name. A name with an embedded zero comes back
            // shortened.
            if (nameValue[ii] != 0) {
                mStandardName += nameValue[ii];
            } else {
                break;
            }
        }

        // create the arrays
        mStandardMin = new float[ReadingCount];
        mStandardNominal = new float[ReadingCount];
        mStandardHigh = new float[ReadingCount];

        // get minimum
        for (ii = 0; ii < ReadingCount; ++ii) {
            mStandardMin[ii] = mByteBuffer.getFloat();
        }

        // get nominal
        for (ii = 0; ii < ReadingCount; ++ii) {
            mStandardNominal[ii] = mByteBuffer.getFloat();
        }

        // get maximum
        for (ii = 0; ii < ReadingCount; ++ii) {
            mStandardHigh[ii] = mByteBuffer.getFloat();
        }

        // automatic
        mAutomatic = mByteBuffer.getInt();
    }

    //------------------------------------------------------------------------------
    public byte[] getBytes() {
        // allocate a byte buffer fr the maximum message size
        mByteBuffer = ByteBuffer.allocate(MaxStatsSize);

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
    public void setBytes(byte[] byteBuffer) {
        // wrap the buffer in a bytebuffer
        mByteBuffer = ByteBuffer.wrap(byteBuffer);

        // ALL bytes contain all internals as little endian
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // de-serialise
        load();
    }

    public short getStandardNumber() {
        return mStandardNumber;
    }

    public void setStandardNumber(short standardNumber) {
        this.mStandardNumber = standardNumber;
    }

    public String getStandardName() {
        return mStandardName;
    }

    public void setStandardName(String standardName) {
        this.mStandardName = standardName;
    }

    /**
     * This returns the stored array itself. Changes to it appear in the next getBytes.
     */
    public float[] getStandardMin() {
        return mStandardMin;
    }

    public void setStandardMin(float[] standardMin) {
        this.mStandardMin = standardMin;
    }

    public float[] getStandardNominal() {
        return mStandardNominal;
    }

    public void setStandardNominal(float[] standardNominal) {
        this.mStandardNominal = standardNominal;
    }

    public float[] getStandardHigh() {
        return mStandardHigh;
    }

    public void setStandardHigh(float[] standardHigh) {
        this.mStandardHigh = standardHigh;
    }

    public int getAutomatic() {
        return mAutomatic;
    }

    public void setAutomatic(int automatic) {
        this.mAutomatic = automatic;
    }
}
