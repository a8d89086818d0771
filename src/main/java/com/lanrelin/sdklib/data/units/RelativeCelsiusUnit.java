/*
 * Defines a relative Celsius unit that converts Fahrenheit input by scale alone. No 32-degree
 * offset is applied, so it treats values as temperature differences. It reports its own native
 * code and a default resolution of 1.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class RelativeCelsiusUnit extends BaseUnit
{
    @Override
    public String getLongName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.celsius);
    }

    @Override
    public String getShortName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string._c);
    }

    @Override
    protected double convert(BaseUnits aContainer, BaseUnit aFromUnit, double aReadingToConvert, boolean aConvertToBase, double aNumberOfDecimals) {
        double aFinal = aReadingToConvert;
        if (aFromUnit instanceof RelativeFahrenheitUnit || aFromUnit instanceof FahrenheitUnit) {
            // The double cast keeps 5/9 from being integer division, which would give 0. For
            // example, 18 becomes 10.
            aFinal = aReadingToConvert * ((double)5/9);
        }
        // Input from Celsius units passes through unscaled.
        return super.convert(aContainer, aFromUnit, aFinal, aConvertToBase, aNumberOfDecimals);
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_CELSIUS_RELATIVE;
    }

    @Override
    public int getDefaultResolution() {
        return 1;
    }
}
