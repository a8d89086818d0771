/*
 * Inches-per-microsecond display unit at four decimals: it converts from metres per second, passes
 * other sources through unchanged, and then rounds.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class InchesPerMicrosecondUnit extends BaseUnit {

    public InchesPerMicrosecondUnit() {
    }

    @Override
    public String getLongName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string.inches_per_microsecond ) ;
    }

    @Override
    public String getShortName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string.inus) ;
    }


    public int getNativeUnit() {
        return NativeReadings.UNIT_INCHES_PER_MICROSECOND;
    }


    @Override
    protected double convert(BaseUnits baseUnits, BaseUnit baseUnit, double value, boolean round, double scaler_resolution ) {

        if ( baseUnit instanceof MetresPerSecondUnit) {
            // Metres become inches, then per second becomes per microsecond; for example, 5900 m/s
            // × 39.37 ÷ 1e6 ≈ 0.2323 in/µs.
            value = value * 39.37007874015748 / 1e6 ;
        }

        return super.convert(baseUnits, baseUnit, value, round, scaler_resolution);
    }

    @Override
    public int getDefaultResolution() {
        // This gives a 0.0001 rounding step, with statistics shown to five decimals.
        return 4 ;
    }


}
