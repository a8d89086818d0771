/*
 * Captures, for one batch column, which of the high, low and nominal limits are enabled and their
 * values. It also keeps the column's store and display unit codes, the display unit's scaler
 * resolution and the batch's display-value-for-stats flag. NativeReadings.updateStatistics passes
 * an instance to Native along with a row. Limits sit in three-element arrays indexed by
 * HIGH_LIMIT_INT (0), LOW_LIMIT_INT (1) and NOMINAL_LIMIT_INT (2), and every field can be changed
 * through setters after construction.
 */
package com.lanrelin.sdklib.data;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.units.BaseUnits;

public class NativeStatisticHelper {
    public final int HIGH_LIMIT_INT     = 0;
    public final int LOW_LIMIT_INT      = 1;
    public final int NOMINAL_LIMIT_INT  = 2;

    private boolean[] mLimitEnabled     = new boolean[3];
    private double[] mLimitValue        = new double[3];

    private int mStoreUnit;
    private int mDisplayUnit;
    private double mScaler;
    private boolean mUseDisplayValueForStats;

    /**
     * Maps each limit enum to its array slot; an enum constant with no case throws, which makes
     * the constructor fail for every batch.
     */
    private int batchLimitTypeToInt( Batch.BatchLimitTypes blt ){
        switch (blt){
            case HIGH_LIMIT:
                return HIGH_LIMIT_INT;
            case LOW_LIMIT:
                return LOW_LIMIT_INT;
            case NOMINAL_LIMIT:
                return NOMINAL_LIMIT_INT;
            default:
                throw new RuntimeException("batchLimitTypeToInt invalid limit");
        }
    }

    public NativeStatisticHelper( Batch batch, int column ){
        for (Batch.BatchLimitTypes entry : Batch.BatchLimitTypes.values()) {
            int iLimit = batchLimitTypeToInt( entry );
            if( batch.getLimitEnabled( column, entry ) )
            {
                mLimitEnabled[iLimit] = true;
                // The value is read only when the limit is enabled; a disabled limit keeps its
                // previous value, which is 0 on a new instance.
                mLimitValue[ iLimit ] = batch.getLimitValue( column, entry );
            }
            else
                mLimitEnabled[iLimit] = false;
        }

        BaseUnits units = batch.getColumn( column ).getUnits();
        mUseDisplayValueForStats = batch.getUseDisplayValueForStats();
        mStoreUnit = units.getStoreUnit().getNativeUnit();
        mDisplayUnit = units.getDisplayUnit().getNativeUnit();
        mScaler = units.getDisplayUnit().getScalerResolution();
    }

    /**
     * limit must be 0 to 2, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public boolean getLimitEnabled( int limit ) { return mLimitEnabled[ limit ]; };
    public void setLimitEnabled( int limit, boolean enabled) { mLimitEnabled[ limit ] = enabled; };

    public double getLimitValue( int limit) { return mLimitValue[ limit ]; };
    public void setLimitValue( int limit, double value) { mLimitValue[ limit ] = value; }

    public int getStoreUnit() {
        return mStoreUnit; }

    public void setStoreUnit(int mStoreUnit) {
        this.mStoreUnit = mStoreUnit; }

    public int getDisplayUnit() {
        return mDisplayUnit; }

    public void setDisplayUnit(int mDisplayUnit) {
        this.mDisplayUnit = mDisplayUnit; }

    public double getScaler() {
        return mScaler; }

    public void setScaler(double mScaler) {
        this.mScaler = mScaler; }

    public boolean isUseDisplayValueForStats() {
        return mUseDisplayValueForStats; }

    public void setUseDisplayValueForStats(boolean mUseDisplayValueForStats) { this.mUseDisplayValueForStats = mUseDisplayValueForStats; }
}
