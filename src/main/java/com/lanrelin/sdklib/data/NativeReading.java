/*
 * Holds one row of batch data: identity, timestamp parts, flags, location, a comment, raw log
 * bytes and one double per column. A subclass overrides initialise, calls the base version to
 * store the common fields and mData, and then parses mData itself. The display methods look up
 * column units and the date/time setting through the Batch passed at construction.
 */
package com.lanrelin.sdklib.data;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.misc.MiscUtil;

import java.util.Date;

public class NativeReading {
	private int mRow;
	protected int mId,
			mYear,
			mMonth,
			mDay,
			mHour,
			mMinute,
			mSecond,
			mModified,
			mFlags;
	protected boolean mHasTime;
	protected String mType,
			mComment;
	protected double mLongitude,
			mLatitude;
	protected byte [] mData;

	// Reading flags:
	public static int READING_MASK_INCLUDED = 1;
    /**
     * Each mask is a separate bit, so the masks can be combined and tested in mFlags with bitwise
     * operators.
     */
    public static int READING_MASK_EDITED = 1<<1;
    public static int READING_MASK_GAUGE_EXCLUDED = 1<<2;

	protected double [] mValue;
	
	protected Batch mBatch;
	public NativeReading(int numValues, Batch batch) {

		// There is one slot per column; getValue and setValue index the array directly, so a
		// column outside 0 to numValues - 1 throws ArrayIndexOutOfBoundsException.
		mValue = new double [numValues];
		
		mBatch = batch;
	}
	
	// To be overridden:
	public void initialise(int row, int id, 
			int year, int month, int day, int hour, int minute, int second,
			int flags, boolean hasTime, int modified, 
			String type,
			double longitude,
			double latitude,
			byte [] logBuffer) {
		
		mRow = row;
		mId = id;
		mYear = year;
		mMonth = month;
		mDay = day;
		mHour = hour;
		mMinute = minute;
		mSecond = second;
		mModified = modified;
		mFlags = flags;
		mHasTime = hasTime;
		mType = type;
		mLongitude = longitude;
		mLatitude = latitude;
		// Stores the reference to the buffer, not a copy, and subclass initialise methods parse
		// this same array.
		mData = logBuffer;
	}
	
	public void setDate(int year, int month, int day, int hour, int minute, int second, boolean hasTime) {
		mYear = year;
		mMonth = month;
		mDay = day;
		mHour = hour;
		mMinute = minute;
		mSecond = second;
		mHasTime = hasTime;
	}
	
	public Date getDate() {
		// The Date constructor counts years from 1900 and months from 0, so year Y and month 1 are
		// passed as Y - 1900 and 0.
		return new Date(mYear - 1900, mMonth - 1, mDay, mHour, mMinute, mSecond);
	}
	public String getDateString() {
		// Every field is zero-padded, so a month of 3 prints as "03" and a year prints with at
		// least four digits.
		return String.format("%04d-%02d-%02d %02d:%02d:%02d",
				mYear, mMonth, mDay,
				mHour, mMinute, mSecond);
	}
	
	public boolean hasLocation() {
		// Double.compare treats NaN as equal to NaN, unlike ==, so a NaN in either coordinate
		// means there is no location.
		return (Double.compare(mLongitude, Double.NaN) != 0 && Double.compare(mLatitude, Double.NaN) != 0);
	}
	
	public double getValue(int column) {
		return mValue[column];
	}
	
	public void setValue(int column, double value) {
		mValue[column] = value;
	}
	
	public int getModified() {
		return mModified;
	}
	
	public void setModified(int modified) {
		mModified = modified;
	}
	
	public int getRow() {
		return mRow;
	}
	
	public void setRow(int row) {
		mRow = row;
	}
	
	public int getId() {
		return mId;
	}
	
	public int getFlags() {
		return mFlags;
	}
	
	public void setFlags(int flags) {
		mFlags = flags;
	}
	
	public boolean getHasTime() {
		return mHasTime;
	}
	
	public void setHasTime(boolean hasTime) {
		mHasTime = hasTime;
	}
	
	public String getType() {
		return mType;
	}
	
	public void setType(String type) {
		mType = type;
	}
	
	public String getComment() {
		return mComment;
	}
	
	public void setComment(String comment) {
		mComment = comment;
	}
	
	public double getLongitude() {
		return mLongitude;
	}
	
	public void setLongitude(double value) {
		mLongitude = value;
	}
	
	public double getLatitude() {
		return mLatitude;
	}
	
	public void setLatitude(double value) {
		mLatitude = value;
	}
	
	public byte [] getData() {
		return mData;
	}
	
	public void setData(byte [] data) {
		mData = data;
	}

    public String toDisplayString(int column) {
        // Formats through the units of the batch column, so the same value can print differently
        // from one column to another.
        return mBatch.getColumn(column).getUnits().toDisplayString(getValue(column));
    }

    /**
     * Type 0 is the date string when the batch records date and time, and type 1 is the latitude
     * and longitude in degrees, minutes and seconds on two lines; any other type, or missing data,
     * gives "".
     */
    public String getReadingInfo(int type) {
        switch (type) {
            case 0:
                if (mBatch.getHasDateTime()) {
                    return getDateString();
                } else {
                    return "";
                }
            case 1:
                if (hasLocation()) {
                    return MiscUtil.formatToDegreeMinuteSeconds(getLatitude()) + "\n" + MiscUtil.formatToDegreeMinuteSeconds(getLongitude());
                } else {
                    return "";
                }
            default:
                return "";
        }
    }
}
