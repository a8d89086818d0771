/*
 * Holds a calibration record of a batch and serializes it into the byte buffer inherited from
 * BatchEntry. save() writes the base fields through super.save() and then appends numbers, flags
 * and fixed-width ASCII text. load() mirrors save() field for field, so the two lists must stay in
 * step. Text passes through writeString() and readString(), which pad to and strip a fixed width.
 * Some fields change width on the wire: the two longs travel as ints and velocity travels as an
 * unsigned short.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.io.UnsupportedEncodingException;

public class BatchCalibrationEntryMTG extends BatchEntry
{
	/**
	 * Byte width of the serial number on the wire; the text is cut or zero-padded to fit it.
	 */
	private static final int IdentLength = 8; 
	/**
	 * Width shared by the three transducer text fields, 36 bytes for the three together.
	 */
	private static final int TransducerInfoStringLength = 12; 
	
	private float mHighLimit;
	private float mLowLimit;
	private float mNominal;
	private byte mLimitsEnabled;
	private byte mReadingMode;
	private byte mEchoMode;
	private byte mMeasurementMode;
	private String mSerialNo;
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
	private int mVelocity;
	private int mStatus;
	private byte mNextCal;
	private byte mPad;
	private String mTransducerSize;
	private String mTransducerFrequency;
	private String mTransducerDelayLine;
	
	/**
	 * Writes exactly length bytes whatever the string's size: its ASCII bytes first, then zeros.
	 * For example, "AB" at width 8 gives A, B and six zero bytes. A 10-character serial at width 8
	 * keeps only its first 8 characters.
	 */
	private void writeString(String str, int length)
	{
		byte[] strData;
		try {
			strData = str.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			strData = new byte[0];
		}
		for (int i = 0; i < length; i++)
		{
			if (i < strData.length)
			{
				this.mByteBuffer.put(strData[i]);
			}
			else
			{
				this.mByteBuffer.put((byte)0);
			}
		}
	}
	
	/**
	 * Appends 102 bytes after the base fields. Every later offset depends on these widths, so
	 * load() must read the same types in the same order.
	 */
	protected void save()
	{
		super.save();
		
		this.mByteBuffer.putFloat(mHighLimit);
		this.mByteBuffer.putFloat(mLowLimit);
		this.mByteBuffer.putFloat(mNominal);
		this.mByteBuffer.put(mLimitsEnabled);
		this.mByteBuffer.put(mReadingMode);
		this.mByteBuffer.put(mEchoMode);
		this.mByteBuffer.put(mMeasurementMode);
		writeString(mSerialNo, IdentLength);
		// Only the low 32 bits of each long are written, and load() sign-extends the int back into
		// the long.
		this.mByteBuffer.putInt((int)mCalibrationTime);
		this.mByteBuffer.putInt((int)mVerificationDate);
		this.mByteBuffer.putInt(mProbeType);
		this.mByteBuffer.putInt(mProbeDelay);
		this.mByteBuffer.put(mCalType);
		this.mByteBuffer.put(mMatUIndex);
		this.mByteBuffer.putInt(mP1Thk);
		this.mByteBuffer.putInt(mP1Time);
		this.mByteBuffer.putInt(mP2Thk);
		this.mByteBuffer.putInt(mP2Time);
		// Velocity travels as 16 bits. Values from 0 to 65535 survive the round trip because
		// load() masks the short back to unsigned.
		this.mByteBuffer.putShort((short)mVelocity);
		this.mByteBuffer.putInt(mStatus);
		this.mByteBuffer.put(mNextCal);
		// mPad takes one byte in the layout; dropping it would shift the three text fields that
		// follow.
		this.mByteBuffer.put(mPad);
		writeString(mTransducerSize, TransducerInfoStringLength);
		writeString(mTransducerFrequency, TransducerInfoStringLength);
		writeString(mTransducerDelayLine, TransducerInfoStringLength);
	}

	protected void load()
	{
		super.load();

		mHighLimit = this.mByteBuffer.getFloat();
		mLowLimit = this.mByteBuffer.getFloat();
		mNominal = this.mByteBuffer.getFloat();
		mLimitsEnabled = this.mByteBuffer.get();
		mReadingMode = this.mByteBuffer.get();
		mEchoMode = this.mByteBuffer.get();
		mMeasurementMode = this.mByteBuffer.get();
		mSerialNo = readString(IdentLength);
		mCalibrationTime = this.mByteBuffer.getInt();
		mVerificationDate = this.mByteBuffer.getInt();
		mProbeType = this.mByteBuffer.getInt();
		mProbeDelay = this.mByteBuffer.getInt();
		mCalType = this.mByteBuffer.get();
		mMatUIndex = this.mByteBuffer.get();
		mP1Thk = this.mByteBuffer.getInt();
		mP1Time = this.mByteBuffer.getInt();
		mP2Thk = this.mByteBuffer.getInt();
		mP2Time = this.mByteBuffer.getInt();
		// Masking with 0xFFFF undoes sign extension: a stored 40000 reads as the short -25536 and
		// comes back as 40000.
		mVelocity = this.mByteBuffer.getShort() & 0xFFFF;
		mStatus = this.mByteBuffer.getInt();
		mNextCal = this.mByteBuffer.get();
		mPad = this.mByteBuffer.get();
		mTransducerSize = readString(TransducerInfoStringLength);
		mTransducerFrequency = readString(TransducerInfoStringLength);
		mTransducerDelayLine = readString(TransducerInfoStringLength);
	}
	
	/**
	 * Always consumes exactly length bytes, so the buffer advances by the full field width even
	 * for short text. Everything after the first zero byte is cleared, and trim() then strips the
	 * zeros along with any leading or trailing spaces. For example, A, B, 0, C, D becomes A, B, 0,
	 * 0, 0 and returns "AB". Without the clearing step, trim() could not remove the C and D behind
	 * the embedded zero.
	 */
	private String readString(int length)
	{
		byte[] srcString = new byte[length];
		this.mByteBuffer.get(srcString);
		boolean strPadded = false; 
		for (int pos = 0; pos < length; pos++)
		{
			if (strPadded)
			{
				srcString[pos] = 0;
			}
			else if (srcString[pos] == 0)
			{
				strPadded = true;
			}
		}
		
		String str;
		
		try {
			str = new String(srcString, "US-ASCII").trim();
		} catch (UnsupportedEncodingException e) {
			// On a refused charset the field reads as empty, but its bytes are already consumed,
			// so later fields stay aligned.
			str = "";
		}
		return str;
	}

	public float getHighLimit()
	{
		return mHighLimit;
	}

	public void setHighLimit(float mHighLimit)
	{
		this.mHighLimit = mHighLimit;
	}

	public float getLowLimit()
	{
		return mLowLimit;
	}

	public void setLowLimit(float mLowLimit)
	{
		this.mLowLimit = mLowLimit;
	}

	public float getNominal()
	{
		return mNominal;
	}

	public void setNominal(float mNominal)
	{
		this.mNominal = mNominal;
	}

	public byte getLimitsEnabled()
	{
		return mLimitsEnabled;
	}

	public void setLimitsEnabled(byte mLimitsEnabled)
	{
		this.mLimitsEnabled = mLimitsEnabled;
	}

	public byte getReadingMode()
	{
		return mReadingMode;
	}

	public void setReadingMode(byte mReadingMode)
	{
		this.mReadingMode = mReadingMode;
	}

	public byte getEchoMode()
	{
		return mEchoMode;
	}

	public void setEchoMode(byte mEchoMode)
	{
		this.mEchoMode = mEchoMode;
	}

	public byte getMeasurementMode()
	{
		return mMeasurementMode;
	}

	public void setMeasurementMode(byte mMeasurementMode)
	{
		this.mMeasurementMode = mMeasurementMode;
	}

	public String getSerialNo()
	{
		return mSerialNo;
	}

	public void setSerialNo(String mSerialNo)
	{
		this.mSerialNo = mSerialNo;
	}

	public long getCalibrationTime()
	{
		return mCalibrationTime;
	}

	public void setCalibrationTime(long mCalibrationTime)
	{
		this.mCalibrationTime = mCalibrationTime;
	}

	public long getVerificationDate()
	{
		return mVerificationDate;
	}

	public void setVerificationDate(long mVerificationDate)
	{
		this.mVerificationDate = mVerificationDate;
	}

	public int getProbeType()
	{
		return mProbeType;
	}

	public void setProbeType(int mProbeType)
	{
		this.mProbeType = mProbeType;
	}

	public int getProbeDelay()
	{
		return mProbeDelay;
	}

	public void setProbeDelay(int mProbeDelay)
	{
		this.mProbeDelay = mProbeDelay;
	}

	public byte getCalType()
	{
		return mCalType;
	}

	public void setCalType(byte mCalType)
	{
		this.mCalType = mCalType;
	}

	public byte getMatUIndex()
	{
		return mMatUIndex;
	}

	public void setMatUIndex(byte mMatUIndex)
	{
		this.mMatUIndex = mMatUIndex;
	}

	public int getP1Thk()
	{
		return mP1Thk;
	}

	public void setP1Thk(int mP1Thk)
	{
		this.mP1Thk = mP1Thk;
	}

	public int getP1Time()
	{
		return mP1Time;
	}

	public void setP1Time(int mP1Time)
	{
		this.mP1Time = mP1Time;
	}

	public int getP2Thk()
	{
		return mP2Thk;
	}

	public void setP2Thk(int mP2Thk)
	{
		this.mP2Thk = mP2Thk;
	}

	public int getP2Time()
	{
		return mP2Time;
	}

	public void setP2Time(int mP2Time)
	{
		this.mP2Time = mP2Time;
	}

	public int getVelocity()
	{
		return mVelocity;
	}

	public void setVelocity(int mVelocity)
	{
		this.mVelocity = mVelocity;
	}

	public String getTransducerSize()
	{
		return mTransducerSize;
	}

	public void setTransducerSize(String mTransducerSize)
	{
		this.mTransducerSize = mTransducerSize;
	}

	public String getTransducerFrequency()
	{
		return mTransducerFrequency;
	}

	public void setTransducerFrequency(String mTransducerFrequency)
	{
		this.mTransducerFrequency = mTransducerFrequency;
	}

	public String getTransducerDelayLine()
	{
		return mTransducerDelayLine;
	}

	public void setTransducerDelayLine(String mTransducerDelayLine)
	{
		this.mTransducerDelayLine = mTransducerDelayLine;
	}
}
