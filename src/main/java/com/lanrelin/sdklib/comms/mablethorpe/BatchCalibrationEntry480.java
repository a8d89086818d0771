/*
 * Copies a calibration entry to and from the inherited mByteBuffer after the base-class part. The
 * entry is a time, an 8-byte tile ident and three value/discrepancy float pairs. save and load
 * must handle the same 36 bytes in the same order.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.io.UnsupportedEncodingException;

public class BatchCalibrationEntry480 extends BatchEntry {

    private final static int IdentLength = 8;
    private final static int ReadingCount = 3;
    private int mCalTime;
    private String mTileIdent;
    private float[] mValues;
    private float[] mDiscrepancies;

    /**
     * Needs a non-null ident and arrays of at least three floats, of which only the first three
     * are written. The ident goes out as ASCII cut or zero-padded to exactly 8 bytes, so AB12
     * becomes those four bytes plus four zeros.
     */
    @Override
    protected void save() {
        super.save();
        mByteBuffer.putInt(mCalTime);
        byte buffer[];
        try {
            buffer = mTileIdent.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            buffer = new byte[0];
        }
        for (int i = 0; i < IdentLength; i++) {
            if (i < buffer.length) {
                mByteBuffer.put(buffer[i]);
            } else {
                mByteBuffer.put((byte) 0);
            }
        }

        for (int i = 0; i < ReadingCount; i++)
            mByteBuffer.putFloat(mValues[i]);
        for (int i = 0; i < ReadingCount; i++)
            mByteBuffer.putFloat(mDiscrepancies[i]);
    }

    /**
     * trim drops the zero padding, so the example above reads back as AB12. Fresh arrays are
     * allocated here, so arrays given to the setters are replaced rather than filled.
     */
    @Override
    protected void load() {
        super.load();
        mCalTime = mByteBuffer.getInt();
        byte buffer[] = new byte[IdentLength];
        mByteBuffer.get(buffer);
        try {
            mTileIdent = new String(buffer, "US-ASCII").trim();
        } catch (UnsupportedEncodingException e) {
            mTileIdent = "";
        }
        mValues = new float[ReadingCount];
        mDiscrepancies = new float[ReadingCount];
        for (int i = 0; i < ReadingCount; i++)
            mValues[i] = mByteBuffer.getFloat();
        for (int i = 0; i < ReadingCount; i++)
            mDiscrepancies[i] = mByteBuffer.getFloat();
    }

    public int getCalTime() {
        return mCalTime;
    }

    public void setCalTime(int calTime) {
        this.mCalTime = calTime;
    }

    public String getTileIdent() {
        return mTileIdent;
    }

    public void setTileIdent(String mTileIdent) {
        this.mTileIdent = mTileIdent;
    }

    public float[] getValues() {
        return mValues;
    }

    public void setValues(float[] values) {
        this.mValues = values;
    }

    public float[] getDiscrepancies() {
        return mDiscrepancies;
    }

    public void setDiscrepancies(float[] discrepancies) {
        this.mDiscrepancies = discrepancies;
    }
}
