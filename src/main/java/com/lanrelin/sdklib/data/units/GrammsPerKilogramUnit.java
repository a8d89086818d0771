/*
 * Grams-per-kilogram display unit: it converts from grains per pound, passes other sources through
 * unchanged, and then rounds to one decimal.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class GrammsPerKilogramUnit extends BaseUnit {

    public GrammsPerKilogramUnit() {
    }

    @Override
    public String getLongName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string.grams_per_kilogram ) ;
    }

    @Override
    public String getShortName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string.g_kg) ;
    }


    public int getNativeUnit() {
        return NativeReadings.UNIT_GRAMS_PER_KILOGRAM;
    }


    @Override
    protected double convert(BaseUnits baseUnits, BaseUnit baseUnit, double value, boolean round, double scaler_resolution ) {

        if ( baseUnit instanceof GrainsPerPoundUnit ) {
            // This is the inverse of the grains-per-pound factor; for example, 7 gr/lb × 2.20462 ×
            // 0.0648 ≈ 1.0 g/kg.
            value = value * 2.20462 * 0.0648 ;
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
