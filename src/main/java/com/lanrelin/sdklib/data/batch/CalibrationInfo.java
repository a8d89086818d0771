/*
 * Holds one calibration record as a mutable bean: on/off and factory flags, a type, a material, a
 * velocity, two points and thin and thick foil values, plus a date. The date is stored as text.
 * getDateAsDate and setDateAsDate convert that text through one shared formatter. Its pattern has
 * no zone field, and the constructor fixes the formatter to GMT.
 */
package com.lanrelin.sdklib.data.batch;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CalibrationInfo implements Serializable {
  /**
   * Pattern with no zone designator, so the stored text holds no offset. For example, new Date(0)
   * is stored as "1970-01-01T00:00:00".
   */
  private SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  private boolean mEnabled;
  private String mDate;
  private double mThickFoil;
  private boolean mFactory;
  private SingleColumnCalibrationTypes mCalibrationType;
  private double mVelocity;
  private String mMaterial;
  private double mPoint1;
  private double mPoint2;
  private double mThinFoil;

  public CalibrationInfo() {
    // Setting GMT here makes the stored text and the parsed Date independent of the device's
    // default time zone. Both date conversion methods depend on this having run.
    mSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  public boolean isEnabled() {
    return mEnabled;
  }

  public void setEnabled(boolean mEnabled) {
    this.mEnabled = mEnabled;
  }

  public String getDate() {
    return mDate;
  }

  /**
   * Stores the text as given, without checking it, so text that doesn't match the pattern only
   * shows up later, when getDateAsDate returns the epoch.
   */
  public void setDate(String mDate) {
    this.mDate = mDate;
  }

  public double getThickFoil() {
    return mThickFoil;
  }

  public void setThickFoil(double mFinalFoil) {
    this.mThickFoil = mFinalFoil;
  }

  public boolean isFactory() {
    return mFactory;
  }

  public void setFactory(boolean mFactory) {
    this.mFactory = mFactory;
  }

  public double getThinFoil() {
    return mThinFoil;
  }

  public void setThinFoil(double mInitialFoil) {
    this.mThinFoil = mInitialFoil;
  }

  /**
   * Parses the stored text as GMT. Text that doesn't match the pattern gives new Date(0), the
   * epoch, instead of an exception, so callers can't tell bad text from a real 1970 date.
   */
  public Date getDateAsDate() {
    try {
      return mSdf.parse(mDate);
    } catch (ParseException e) {
      return new Date(0);
    }
  }

  /**
   * Overwrites the stored text, dropping milliseconds, since the pattern stops at seconds.
   */
  public void setDateAsDate(Date date) {
    mDate = mSdf.format(date);
  }

  public SingleColumnCalibrationTypes getCalibrationType() {
    return mCalibrationType;
  }

  public void setCalibrationType(SingleColumnCalibrationTypes mCalibrationType) {
    this.mCalibrationType = mCalibrationType;
  }


  public double getVelocity() {
    return mVelocity;
  }

  public void setVelocity(double mVelocity) {
    this.mVelocity = mVelocity;
  }

  public String getMaterial() {
    return mMaterial;
  }

  public void setMaterial(String mMaterial) {
    this.mMaterial = mMaterial;
  }

  public double getPoint1() {
    return mPoint1;
  }

  public void setPoint1(double mPoint1) {
    this.mPoint1 = mPoint1;
  }

  public double getPoint2() {
    return mPoint2;
  }

  public void setPoint2(double mPoint2) {
    this.mPoint2 = mPoint2;
  }
}
