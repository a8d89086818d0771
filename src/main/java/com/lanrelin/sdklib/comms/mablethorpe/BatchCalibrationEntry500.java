/*
 * Copies a calibration record to and from the inherited mByteBuffer after the base-class part. The
 * record holds limits, mode bytes, probe settings, two calibration points and several fixed-width
 * text fields. save writes text through writeString as zero-padded ASCII, and load reads it back
 * with readString. The exception is the material, which processMaterialName decodes with flag
 * handling that uses the SDK context's resources. Both methods must keep the same 118-byte order,
 * and every string field must be non-null before save.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;

import java.io.UnsupportedEncodingException;

public class BatchCalibrationEntry500 extends BatchEntry {

    private final static int IdentLength = 8;
    private final static int TransducerInfoStringLength = 12;
    private final static int MaterialStringLength = 16;
    private float mHighLimit;
    private float mLowLimit;
    private float mNominal;
    private byte mLimitsEnabled;
    private byte mReadingMode;
    private byte mEchoMode;
    private byte mMeasurementMode;
    private String mSerialNo;
    /**
     * Both time fields are longs stored as 4-byte ints. save keeps the low 32 bits and load
     * sign-extends, so a stored 0xFFFFFFFF reads back as -1.
     */
    private long mCalibrationTime;
    private long mVerificationDate;
    private int mProbeType;
    private int mProbeDelay;
    private byte mCalType;
    private byte mMatUIndex;
    private int mP1Thk;
    private int mP1Time;
    private int mP2Thk;
    private int mP2Time;
    /**
     * Stored in 16 bits. load masks it to 0..65535 and save keeps the low 16 bits, so 70000 comes
     * back as 4464.
     */
    private int mVelocity;
    private int mStatus;
    private byte mNextCal;
    private byte mPad; // Structure alignment.
    private String mTransducerSize;
    private String mTransducerFrequency;
    private String mTransducerDelayLine;
    private String mMaterial;

    /**
     * Writes exactly length bytes whatever the text, so each field keeps a fixed offset: longer
     * strings are cut and shorter ones padded with zeros. A null string throws
     * NullPointerException at getBytes, and a failed encoding lookup writes all zeros.
     */
    private void writeString( String string, int length) {
        byte buffer[];
        try {
            buffer =  string.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            buffer = new byte[0];
        }

        for (int i = 0; i < length; ++i) {
            if (i < buffer.length) {
                mByteBuffer.put(buffer[i]);
            } else {
                mByteBuffer.put((byte) 0);
            }
        }
    }

    /**
     * Layout after the base part, in order: three limit floats and four mode bytes, then the
     * 8-byte serial and four ints for the times and probe. Next come two bytes, four
     * calibration-point ints, the velocity short, the status int and two more bytes. Three 12-byte
     * transducer strings and the 16-byte material end the record, 118 bytes in all.
     */
    @Override
    protected void save() {
        super.save();
        mByteBuffer.putFloat(mHighLimit);
        mByteBuffer.putFloat(mLowLimit);
        mByteBuffer.putFloat(mNominal);
        mByteBuffer.put(mLimitsEnabled);
        mByteBuffer.put(mReadingMode);
        mByteBuffer.put(mEchoMode);
        mByteBuffer.put(mMeasurementMode);
        writeString(mSerialNo, IdentLength);
        mByteBuffer.putInt((int) mCalibrationTime);
        mByteBuffer.putInt((int) mVerificationDate);
        mByteBuffer.putInt(mProbeType);
        mByteBuffer.putInt(mProbeDelay);
        mByteBuffer.put(mCalType);
        mByteBuffer.put(mMatUIndex);
        mByteBuffer.putInt(mP1Thk);
        mByteBuffer.putInt(mP1Time);
        mByteBuffer.putInt(mP2Thk);
        mByteBuffer.putInt(mP2Time);
        mByteBuffer.putShort((short) mVelocity);
        mByteBuffer.putInt(mStatus);
        mByteBuffer.put(mNextCal);
        mByteBuffer.put(mPad);
        writeString(mTransducerSize, TransducerInfoStringLength);
        writeString(mTransducerFrequency, TransducerInfoStringLength);
        writeString(mTransducerDelayLine, TransducerInfoStringLength);
        writeString(mMaterial, MaterialStringLength);
    }

    /**
     * Reads the same 118 bytes in save's order. The material goes through processMaterialName
     * rather than readString, so saving a loaded record writes the decoded name as plain text cut
     * to 16 bytes, not the stored flag bytes.
     */
    @Override
    protected void load() {
        super.load();
        mHighLimit = mByteBuffer.getFloat();
        mLowLimit = mByteBuffer.getFloat();
        mNominal = mByteBuffer.getFloat();
        mLimitsEnabled = mByteBuffer.get();
        mReadingMode = mByteBuffer.get();
        mEchoMode = mByteBuffer.get();
        mMeasurementMode = mByteBuffer.get();
        mSerialNo = readString(IdentLength);
        mCalibrationTime = mByteBuffer.getInt();
        mVerificationDate = mByteBuffer.getInt();
        mProbeType = mByteBuffer.getInt();
        mProbeDelay = mByteBuffer.getInt();
        mCalType = mByteBuffer.get();
        mMatUIndex = mByteBuffer.get();
        mP1Thk = mByteBuffer.getInt();
        mP1Time = mByteBuffer.getInt();
        mP2Thk = mByteBuffer.getInt();
        mP2Time = mByteBuffer.getInt();
        mVelocity = ((int) mByteBuffer.getShort()) & 0x0000FFFF;
        mStatus = mByteBuffer.getInt();
        mNextCal = mByteBuffer.get();
        mPad = mByteBuffer.get();
        mTransducerSize = readString(TransducerInfoStringLength);
        mTransducerFrequency = readString(TransducerInfoStringLength);
        mTransducerDelayLine = readString(TransducerInfoStringLength);
        mMaterial = processMaterialName();
    }

    /**
     * Zeroes every byte after the first zero, so leftovers past the terminator are dropped. trim
     * then removes those zeros along with leading and trailing spaces, so bytes 41 42 00 58 59
     * give AB.
     */
    private String readString(int length) {
        byte buffer[] = new byte[length];
        boolean gotZero = false;
        mByteBuffer.get(buffer);
        for (int i = 0; i < length; i++) {
            if (gotZero) {
                buffer[i] = 0;
            } else if (buffer[i] == 0) {
                gotZero = true;
            }
        }
        String resultantString;
        try {
            resultantString = new String(buffer, "US-ASCII").trim();
        } catch (UnsupportedEncodingException e) {
            resultantString = "";
        }
        return resultantString;
    }

    /**
     * The instrument firmware uses some internal flags we must process, so the material name
     * saved on the instrument might not be the same as the one shown here. That is the case
     * for the user material default prefix stored in the resource files.
     * @return The material name processed.
     */
    private String processMaterialName() {
        // Consumes all 16 bytes before decoding, so the buffer position stays in step even when
        // the name ends early.
        byte buffer[] = new byte[MaterialStringLength];
        mByteBuffer.get(buffer);

        StringBuilder resultantStringBuilder = new StringBuilder();
        for (int i = 0; i < MaterialStringLength; i++) {
            // The first zero ends the name, and the bytes after it are ignored.
            if (buffer[i] == 0)
                break;
            else if (buffer[i] == (byte) 6) { // User material defined.
                // Each flag byte adds the user-material resource text, which needs
                // ElcoMasterSDK.getContext() to return a context. Bytes 06 xx yy 53 74 00 give
                // that text followed by St. A flag in one of the last two places makes the skip
                // move i past the end, and the loop simply stops.
                resultantStringBuilder.append(ElcoMasterSDK.getContext().getResources().getString(R.string.user_material));
                i += 2; // Together with the loop increment, skips the flag and the two bytes that follow it.
            } else if ((((int) buffer[i]) & 0x000000FF) >= 32 && (((int) buffer[i]) & 0x000000FF) < 255) { // Ignore any other control characters.
                resultantStringBuilder.append((char) buffer[i]);
            }
        }

        return resultantStringBuilder.toString();
    }

    public float getHighLimit() {
        return mHighLimit;
    }

    public void setHighLimit(float highLimit) {
        this.mHighLimit = highLimit;
    }

    public float getLowLimit() {
        return mLowLimit;
    }

    public void setLowLimit(float lowLimit) {
        this.mLowLimit = lowLimit;
    }

    public float getNominal() {
        return mNominal;
    }

    public void setNominal(float nominal) {
        this.mNominal = nominal;
    }

    public byte getLimitsEnabled() {
        return mLimitsEnabled;
    }

    public void setLimitsEnabled(byte limitsEnabled) {
        this.mLimitsEnabled = limitsEnabled;
    }

    public byte getReadingMode() {
        return mReadingMode;
    }

    public void setReadingMode(byte readingMode) {
        this.mReadingMode = readingMode;
    }

    public byte getEchoMode() {
        return mEchoMode;
    }

    public void setEchoMode(byte echoMode) {
        this.mEchoMode = echoMode;
    }

    public byte getMeasurementMode() {
        return mMeasurementMode;
    }

    public void setMeasurementMode(byte measurementMode) {
        this.mMeasurementMode = measurementMode;
    }

    public String getSerialNo() {
        return mSerialNo;
    }

    public void setSerialNo(String serialNo) {
        this.mSerialNo = serialNo;
    }

    public long getCalibrationTime() {
        return mCalibrationTime;
    }

    public void setCalibrationTime(long calibrationTime) {
        this.mCalibrationTime = calibrationTime;
    }

    public long getVerificationDate() {
        return mVerificationDate;
    }

    public void setVerificationDate(long verificationDate) {
        this.mVerificationDate = verificationDate;
    }

    public int getProbeType() {
        return mProbeType;
    }

    public void setProbeType(int probeType) {
        this.mProbeType = probeType;
    }

    public int getProbeDelay() {
        return mProbeDelay;
    }

    public void setProbeDelay(int probeDelay) {
        this.mProbeDelay = probeDelay;
    }

    public byte getCalType() {
        return mCalType;
    }

    public void setCalType(byte calibrationType) {
        this.mCalType = calibrationType;
    }

    public byte getMatUIndex() {
        return mMatUIndex;
    }

    public void setMatUIndex(byte matUIndex) {
        this.mMatUIndex = matUIndex;
    }

    public int getP1Thk() {
        return mP1Thk;
    }

    public void setP1Thk(int p1Thk) {
        this.mP1Thk = p1Thk;
    }

    public int getP1Time() {
        return mP1Time;
    }

    public void setP1Time(int p1Time) {
        this.mP1Time = p1Time;
    }

    public int getP2Thk() {
        return mP2Thk;
    }

    public void setP2Thk(int p2Thk) {
        this.mP2Thk = p2Thk;
    }

    public int getP2Time() {
        return mP2Time;
    }

    public void setP2Time(int p2Time) {
        this.mP2Time = p2Time;
    }

    public int getVelocity() {
        return mVelocity;
    }

    public void setVelocity(int velocity) {
        this.mVelocity = velocity;
    }

    public String getTransducerSize() {
        return mTransducerSize;
    }

    public void setTransducerSize(String transducerSize) {
        this.mTransducerSize = transducerSize;
    }

    public String getTransducerFrequency() {
        return mTransducerFrequency;
    }

    public void setTransducerFrequency(String transducerFrequency) {
        this.mTransducerFrequency = transducerFrequency;
    }

    public String getTransducerDelayLine() {
        return mTransducerDelayLine;
    }

    public void setTransducerDelayLine(String transducerDelayLine) {
        this.mTransducerDelayLine = transducerDelayLine;
    }

    public String getMaterial() {
        return mMaterial;
    }

    public void setMaterial(String material) {
        this.mMaterial = material;
    }
}
