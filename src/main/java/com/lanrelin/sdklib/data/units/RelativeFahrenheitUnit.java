/*
 * Defines a relative Fahrenheit unit that converts Celsius input by scale alone. No 32-degree
 * offset is applied, so it mirrors RelativeCelsiusUnit for temperature differences. It reports its
 * own native code and a default resolution of 1.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class RelativeFahrenheitUnit extends BaseUnit
{
    @Override
    public String getLongName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.fahrenheit);
    }

    @Override
    public String getShortName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string._f);
    }

    @Override
    protected double convert(BaseUnits aContainer, BaseUnit aFromUnit, double aReadingToConvert, boolean aConvertToBase, double aNumberOfDecimals) {
        double aFinal = aReadingToConvert;
        if (aFromUnit instanceof RelativeCelsiusUnit || aFromUnit instanceof CelsiusUnit) {
            // Dividing by 5/9 multiplies by 1.8, so 10 becomes 18. The double cast avoids the
            // integer quotient of 0.
            aFinal = aReadingToConvert / ((double)5/9);
        }
        // Input from Fahrenheit units passes through unscaled.
        return super.convert(aContainer, aFromUnit, aFinal, aConvertToBase, aNumberOfDecimals);
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_FAHRENHEIT_RELATIVE;
    }

    @Override
    public int getDefaultResolution() {
        return 1;
    }
}
