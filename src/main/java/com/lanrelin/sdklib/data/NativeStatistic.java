/*
 * Holds summary figures for one column of readings, filled in bulk by the package-private set and
 * read back through getters.
 */
package com.lanrelin.sdklib.data;

public class NativeStatistic
{
    private double mMean;
    private double mStandardDeviation;
    private double mMax;
    private double mMin;
    /**
     * mCount comes from set and mValidCount from setValidCount; NativeReadings.getStatistics fills
     * the valid count from its own table after Native succeeds.
     */
    private int mCount;
    private int mAboveHighCount;
    private int mBelowLowCount;
    private int mAboveEqualNominal;
    private int mBelowNominal;
    private int mValidCount;

    public double getMean()
    {
        return mMean;
    }

    public double getStandardDeviation()
    {
        return mStandardDeviation;
    }

    public double getMax()
    {
        return mMax;
    }

    public double getMin()
    {
        return mMin;
    }

    public double getRange()
    {
        // The range is derived, not stored: min 12.5 and max 40 give 27.5, and before set runs
        // both are 0, so the range is 0.
        return mMax - mMin;
    }

    public int getCount()
    {
        return mCount;
    }

    public int getAboveHighCount()
    {
        return mAboveHighCount;
    }

    public int getBelowLowCount()
    {
        return mBelowLowCount;
    }

    public int getAboveEqualNominal()
    {
        return mAboveEqualNominal;
    }

    public int getBelowNominal()
    {
        return mBelowNominal;
    }

    public int getValidCount()
    {
        return mValidCount;
    }

    /**
     * This setter is public while set is not, so callers can overwrite the count that
     * NativeReadings wrote.
     */
    public void setValidCount( int validCount ){
        mValidCount = validCount;
    }

    /**
     * Fills the figures Native computes for a column.
     */
    void set( int count, double mean, double standardDeviation, double min, double max,
              int aboveHighCount, int belowLowCount, int aboveEqualNominal, int belowNominal ){
        mCount = count;
        mMean = mean;
        mStandardDeviation = standardDeviation;
        mMin = min;
        mMax = max;
        mAboveHighCount = aboveHighCount;
        mBelowLowCount = belowLowCount;
        mAboveEqualNominal = aboveEqualNominal;
        mBelowNominal = belowNominal;
    }
}
