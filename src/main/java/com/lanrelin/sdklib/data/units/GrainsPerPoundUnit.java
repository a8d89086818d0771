/*
 * Grains-per-pound display unit: it converts from grams per kilogram, passes other sources through
 * unchanged, and then rounds to one decimal.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class GrainsPerPoundUnit extends BaseUnit {

    public GrainsPerPoundUnit() {
    }

    @Override
    public String getLongName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string.grains_per_pound ) ;
    }

    @Override
    public String getShortName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string.gr_lb) ;
    }


    public int getNativeUnit() {
        return NativeReadings.UNIT_GRAINS_PER_POUND;
    }


    @Override
    protected double convert(BaseUnits baseUnits, BaseUnit baseUnit, double value, boolean round, double scaler_resolution ) {

        if ( baseUnit instanceof GrammsPerKilogramUnit) {
            // Example: 1 g/kg ÷ 0.0648 g per grain = 15.43 grains per kg, and ÷ 2.20462 lb per kg
            // = 7.0 gr/lb.
            value = value / 0.0648 / 2.20462 ;
        }

        return super.convert(baseUnits, baseUnit, value, round, scaler_resolution);
    }


    /**
     * Called from the base constructor, so it must not use fields of this class.
     */
    @Override
    public int getDefaultResolution() {
        return 1 ;
    }


}
