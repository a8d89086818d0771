/*
 * Serializable record of an appearance calibration: an enabled flag, an instrument serial, a date,
 * and reference and error values at 20, 60 and 85. The date is held as text; getDateAsDate and
 * setDateAsDate convert it through one shared pattern, so text written by the setter parses back
 * through the getter.
 */
package com.lanrelin.sdklib.data.batch;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppearanceCalibrationInfo implements Serializable
{
	/**
	 * The pattern has no time zone, so parsing and formatting both use the default zone. Each
	 * instance creates its own formatter.
	 */
	private SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private boolean mEnabled;
	private String mDate;
	private String mSerial;
	private double mReference20;
	private double mReference60;
	private double mReference85;
	private double mError20;
	private double mError60;
	private double mError85;

	public boolean isEnabled()
	{
		return mEnabled;
	}

	public void setEnabled(boolean mEnabled)
	{
		this.mEnabled = mEnabled;
	}

	public String getDate()
	{
		return mDate;
	}

	public void setDate(String date)
	{
		this.mDate = date;
	}

	/**
	 * Text that does not match the pattern returns the epoch date, Date(0), instead of throwing.
	 */
	public Date getDateAsDate()
	{
		try
		{
			return mSdf.parse(mDate);
		}
		catch (ParseException e)
		{
			return new Date(0);
		}
	}

	public void setDateAsDate(Date date)
	{
		mDate = mSdf.format(date);
	}

	public String getSerial()
	{
		return mSerial;
	}

	public void setSerial(String serial)
	{
		this.mSerial = serial;
	}

	public double getReference20()
	{
		return mReference20;
	}

	public void setReference20(double reference20)
	{
		this.mReference20 = reference20;
	}

	public double getReference60()
	{
		return mReference60;
	}

	public void setReference60(double reference60)
	{
		this.mReference60 = reference60;
	}

	public double getReference85()
	{
		return mReference85;
	}

	public void setReference85(double reference85)
	{
		this.mReference85 = reference85;
	}

	public double getError20()
	{
		return mError20;
	}

	public void setError20(double error20)
	{
		this.mError20 = error20;
	}

	public double getError60()
	{
		return mError60;
	}

	public void setError60(double error60)
	{
		this.mError60 = error60;
	}

	public double getError85()
	{
		return mError85;
	}

	public void setError85(double error85)
	{
		this.mError85 = error85;
	}
}
