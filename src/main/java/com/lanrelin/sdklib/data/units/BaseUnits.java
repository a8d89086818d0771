package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.batch.Batch;

import java.util.ArrayList;

/**
 * Holds basic information about the current batch and
 * manages currently selected unit and what underlying
 * low level unit is being stored.
 *
 * All values are stored in the lower level base unit
 * retrieved from mStoreUnit
 *
 * The base class implements thread safe access to mDisplayUnit
 */

public class BaseUnits implements Cloneable {

    // current display unit
    protected BaseUnit mDisplayUnit;

    // base unit for this batch
    protected BaseUnit mStoreUnit ;

    // lock
    protected Object mLock = new Object() ;

    /**
     * Starts with a plain BaseUnit store unit, which converts nothing. Subclasses replace it with
     * their fixed store unit.
     */
    public BaseUnits(BaseUnit use_unit) {

        mStoreUnit = new BaseUnit() ;

        mDisplayUnit = use_unit;
    }

    @Override
    public Object clone() {

        try {

            // Shallow copy first. Both units and the lock are then replaced, so the copy shares no
            // unit or monitor with the original.
            BaseUnits units = (BaseUnits)super.clone() ;

            units.mDisplayUnit = (BaseUnit)mDisplayUnit.clone() ;
            units.mStoreUnit = (BaseUnit)mStoreUnit.clone() ;
            units.mLock = new Object() ;

            return units ;
        }
        catch ( CloneNotSupportedException ex ) {
            // Should NEVER happen
            throw new InternalError();
        }
    }

    // convert from our base unit stored in mDisplayUnit to native unit as string
    public String toDisplayString(double value) {
        synchronized (mLock) {
            // NaN marks a missing value and shows as "-" instead of being formatted.
            if (!Double.isNaN(value)) {
                return mDisplayUnit.format(this, mStoreUnit, value);
            } else {
                return "-";
            }
        }
    }

    // convert from our base unit stored in mDisplayUnit to native unit as double
    public double toDisplayValue(double value) {
        synchronized (mLock) {
            return mDisplayUnit.convert(this, mStoreUnit, value, true);
        }
    }

    public double toDisplayValueNoRound(double value) {
        synchronized (mLock) {
            return mDisplayUnit.convert(this, mStoreUnit, value, false);
        }
    }

    // convert from display unit value to store unit value as double
    public double toStoreValue(double value) {
        synchronized (mLock) {
            // The reverse direction: the store unit converts from the display unit, without
            // rounding.
            return mStoreUnit.convert(this, mDisplayUnit, value, false);
        }
    }

    /**
     * Not taken under mLock, unlike the conversions.
     */
    public int compareDisplay(double dLhs, double dRhs) {
        return mDisplayUnit.compare( dLhs, dRhs);
    }

    public int compareStored( double sLhs, double sRhs ) {
        // Both stored values are converted with rounding, then compared at display resolution.
        return mDisplayUnit.compare( toDisplayValue(sLhs), toDisplayValue(sRhs));
    }

    public String toRelativeDisplayString(double value) {
        synchronized (mLock) {
            if (!Double.isNaN(value)) {
                // Units without a relative unit fall back to the normal display format.
                if (mDisplayUnit.getRelativeUnit() != null) {
                    return mDisplayUnit.getRelativeUnit().format(this, mStoreUnit, value);
                } else {
                    return mDisplayUnit.format(this, mStoreUnit, value);
                }
            } else {
                return "-";
            }
        }
    }

    public String toStatisticString(double statistic_value) {
        synchronized (mLock) {
            if (!Double.isNaN(statistic_value)) {
                return mDisplayUnit.formatStatistic(this, mStoreUnit, statistic_value);
            }
            else {
                return "-";
            }
        }
    }

    public double toStatisticValue(double value) {
        synchronized (mLock) {
            return mDisplayUnit.convertStatistic(this, mStoreUnit, value, true);
        }
    }

    public String toRelativeStatisticString(double value) {
        synchronized (mLock) {
            if (!Double.isNaN(value)) {
                if (mDisplayUnit.getRelativeUnit() != null) {
                    return mDisplayUnit.getRelativeUnit().formatStatistic( this, mStoreUnit, value);
                } else {
                    return mDisplayUnit.formatStatistic(this, mStoreUnit, value);
                }
            } else {
                return "-";
            }
        }
    }

    /**
     * Same fallback as toRelativeStatisticString, but returns the rounded number.
     */
    public double toRelativeStatisticValue(double value) {
        synchronized (mLock) {
            if (mDisplayUnit.getRelativeUnit() == null) {
                return mDisplayUnit.convertStatistic(this, mStoreUnit, value, true);
            }
            else {
                return mDisplayUnit.getRelativeUnit().convertStatistic(this, mStoreUnit, value, true);
            }
        }
    }

    // prepare conversion for the given batch
    public void setupForBatch(Batch batch)
    {

    }

    // return all available units
    public ArrayList<Class<? extends BaseUnit>> getDisplayUnits() {
        // A new list on each call, so subclasses append to it and callers may change it freely.
        ArrayList<Class<? extends BaseUnit>> units = new ArrayList<Class<? extends BaseUnit>> () ;

        return units;
    }

    // get the current store unit
    public BaseUnit getStoreUnit() {
        // Returns the live instance, not a copy, so changes to it affect this object.
        return mStoreUnit;
    }

    // get the current display unit
    public BaseUnit getDisplayUnit() {
        return mDisplayUnit;
    }
}
