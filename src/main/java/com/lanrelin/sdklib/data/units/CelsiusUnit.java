/*
 * Celsius display unit with one decimal: it converts Fahrenheit input by (F − 32) × 5/9, passes
 * other sources through, and then rounds.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class CelsiusUnit extends BaseUnit {

    public CelsiusUnit() {
        // The relative display and statistic methods format through this unit instead when it is
        // set.
        mRelativeUnit = new RelativeCelsiusUnit() ;
    }

    @Override
    public String getLongName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string.celsius ) ;
    }

    @Override
    public String getShortName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string._c ) ;
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_CELSIUS;
    }

    @Override
    protected double convert(BaseUnits baseUnits, BaseUnit baseUnit, double value, boolean round, double scaler_resolution ) {

        if ( baseUnit instanceof FahrenheitUnit) {
            // Example: 212 °F gives (212 − 32) × 5/9 = 100.0.
            value = (value - 32) * (5.0 / 9.0);
        }

        return super.convert(baseUnits, baseUnit, value, round, scaler_resolution);
    }

    @Override
    public int getDefaultResolution() {
        // Read by the base constructor before this class's body runs, so it must stay a constant.
        return 1 ;
    }


}
