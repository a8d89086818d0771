/*
 * Fahrenheit display unit with one decimal: it converts Celsius input by C ÷ (5/9) + 32, passes
 * other sources through, and then rounds.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class FahrenheitUnit extends BaseUnit {

    public FahrenheitUnit() {
        // The relative display and statistic methods format through this unit instead when it is
        // set.
        mRelativeUnit = new RelativeFahrenheitUnit() ;
    }

    @Override
    public String getLongName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string.fahrenheit ) ;
    }

    @Override
    public String getShortName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string._f) ;
    }


    public int getNativeUnit() {
        return NativeReadings.UNIT_FAHRENHEIT;
    }


    @Override
    protected double convert(BaseUnits baseUnits, BaseUnit baseUnit, double value, boolean round, double scaler_resolution ) {

        if ( baseUnit instanceof CelsiusUnit) {
            // Example: 100 °C gives 100 ÷ (5/9) + 32 = 212.0.
            value = (value / (5.0/9.0)) + 32;
        }

        return super.convert(baseUnits, baseUnit, value, round, scaler_resolution);
    }


    @Override
    public int getDefaultResolution() {
        // Read by the base constructor before this class's body runs, so it must stay a constant.
        return 1 ;
    }


}
