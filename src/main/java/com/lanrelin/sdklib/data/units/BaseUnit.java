package com.lanrelin.sdklib.data.units;

import java.text.DecimalFormat;

/**
 * Base Unit
 *
 * Is used to convert display units to native units.
 *
 * Format uses rounding.
 *
 */

public class BaseUnit implements Cloneable {

    // display format
    protected DecimalFormat mDecimalFormat;
    protected DecimalFormat mDecimalFormatStatistic;

    // resolution of the unit
    protected int mResolution;
    /**
     * Statistics always use one more decimal place than readings. Set these only through
     * setResolution so the four fields stay in step.
     */
    protected int mStatisticResolution;
    private double mScalerResolution;
    protected double mStatisticScalerResolution;

    // relative unit
    protected BaseUnit mRelativeUnit = null ;

    // default base unit
    public BaseUnit() {
        // Calls an overridable method during construction, so overrides of getDefaultResolution
        // must not read subclass fields, which are not yet set.
        setResolution(getDefaultResolution());
    }

    // creates format string for current resolution
    public static String resolutionToString(int resolution) {
        // e.g. 3 gives "0.000". Zero or negative gives "0", so whole numbers.
        if (resolution > 0) {
            String s = "0.";
            for (int i = 0; i < resolution; i++) {
                s += "0";
            }
            return s;
        } else {
            return "0";
        }
    }

    // return long name
    public String getLongName() {
        return "";
    }

    // return short name
    public String getShortName() {
        return "";
    }

    // return relative unit
    public BaseUnit getRelativeUnit() {
        return mRelativeUnit ;
    }

    @Override
    public Object clone() {
        try {
            // super.clone is shallow, so the formatters are rebuilt and the relative unit copied
            // to keep the clone from sharing them.
            BaseUnit unit = (BaseUnit)super.clone() ;
            unit.mDecimalFormat = new DecimalFormat(resolutionToString(mResolution));
            unit.mDecimalFormatStatistic = new DecimalFormat(resolutionToString(mStatisticResolution));
            if ( mRelativeUnit != null) {
                unit.mRelativeUnit = (BaseUnit) mRelativeUnit.clone();
            }
            return unit ;
        }
        catch (CloneNotSupportedException ex ) {
            // should NEVER happen
            throw new InternalError();
        }
    }

    /**
     * Values that are equal once rounded to the display step count as equal. At resolution 1, 1.24
     * and 1.16 both round to 12 and compare as 0.
     */
    public int compare(double lhs, double rhs) {

        // compare be the current resolution factor
        Integer rlhs = (int) (Math.round(lhs / mScalerResolution));
        Integer rrhs = (int) (Math.round(rhs / mScalerResolution));
        return rlhs.compareTo(rrhs);
    }

    public int compareStatistic (double lhs, double rhs) {

        Integer rlhs = (int) (Math.round(lhs / mStatisticScalerResolution));
        Integer rrhs = (int) (Math.round(rhs / mStatisticScalerResolution));

        return rlhs.compareTo(rrhs);
    }

    // get type for this unit
    public int getNativeUnit() {
        return -1;
    }

    // convert value, optionally rounding it to the given scaler resolution
    protected double convert(BaseUnits baseUnits, BaseUnit baseUnit, double value, boolean round, double scaler_resolution ) {
        if (round) {
            // Math.round rounds halves up. At step 1, 2.5 gives 3 and -2.5 gives -2.
            value = Math.round(value / scaler_resolution) * scaler_resolution;
        }
        return value;
    }

    // convert from our base unit to native unit as double
    public double convert(BaseUnits baseUnits, BaseUnit baseUnit, double value, boolean round) {
        // Subclasses convert from baseUnit into this unit first. Rounding comes last, on the
        // converted value.
        return convert(baseUnits, baseUnit, value, round, mScalerResolution) ;
    }

    public double convertStatistic(BaseUnits baseUnits, BaseUnit baseUnit, double value, boolean round) {
        return convert(baseUnits, baseUnit, value, round, mStatisticScalerResolution) ;
    }
    // format value (using current decimal format)
    public String format( BaseUnits baseUnits, BaseUnit baseUnit, double value) {
        // Always rounds before formatting, so the text agrees with toDisplayValue.
        return mDecimalFormat.format(convert(baseUnits, baseUnit, value, true));
    }

    public String formatStatistic( BaseUnits baseUnits, BaseUnit baseUnit , double value) {
        return mDecimalFormatStatistic.format(convertStatistic(baseUnits, baseUnit, value, true));
    }

    public int getResolution() {
        return mResolution;
    }

    /**
     * e.g. 2 gives step 0.01 and format "0.00". Statistics then get step 0.001 and format "0.000".
     */
    protected void setResolution(int resolution) {
        mResolution = resolution;
        mStatisticResolution = resolution + 1;
        mScalerResolution = Math.pow(10.0, -mResolution);
        mStatisticScalerResolution = Math.pow(10.0, -mStatisticResolution);
        mDecimalFormat = new DecimalFormat(resolutionToString(mResolution));
        mDecimalFormatStatistic = new DecimalFormat(resolutionToString(mStatisticResolution));
    }

    public double getScalerResolution() {
        return mScalerResolution;
    }

    public int getDefaultResolution () {
        return 0 ;
    }
}
