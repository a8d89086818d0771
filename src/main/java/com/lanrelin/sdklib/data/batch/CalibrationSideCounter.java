/*
 * Holds two plain integer counts, one for each side, both starting at zero; it never increments or
 * checks them itself.
 */
package com.lanrelin.sdklib.data.batch;

public class CalibrationSideCounter {
  private int mSide0Count = 0;
  private int mSide1Count = 0;

  public int getSide0Count() {
    return mSide0Count;
  }

  public void setSide0Count(int mSide0Count) {
    this.mSide0Count = mSide0Count;
  }

  public int getSide1Count() {
    return mSide1Count;
  }

  public void setSide1Count(int mSide1Count) {
    this.mSide1Count = mSide1Count;
  }
}
