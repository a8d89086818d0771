/*
 * Defines a metres-per-second unit with localized names, its native reading code and a default
 * resolution of 2. Its convert hook rescales only inches-per-microsecond input, then hands the
 * value to the inherited conversion.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class MetresPerSecondUnit extends BaseUnit {
    @Override
    public String getLongName() {
        // Both names are read from string resources through the SDK's stored context on every
        // call.
        return ElcoMasterSDK.getContext().getResources().getString(R.string.metres_per_second);
    }

    @Override
    public String getShortName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.ms);
    }
    /**
     * Only InchesPerMicrosecondUnit input is scaled, by 25400 (0.1 becomes 2540). Any other
     * source unit reaches the base conversion unchanged.
     */
    @Override
    protected double convert(BaseUnits aContainer, BaseUnit aFromUnit, double aReadingToConvert, boolean aConvertToBase, double aNumberOfDecimals) {
        double aFinal=aReadingToConvert;
        if(aFromUnit instanceof InchesPerMicrosecondUnit) {
            // One inch per microsecond is 0.0254 m over 0.000001 s, which is 25400 m/s.
            aFinal=aReadingToConvert*25400;
        }
        // The container, source unit, direction flag and decimals go to the inherited convert
        // unchanged.
        return super.convert(aContainer, aFromUnit, aFinal, aConvertToBase, aNumberOfDecimals);
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_METRES_PER_SECOND;
    }

    @Override
    public int getDefaultResolution() {
        return 2;
    }
}
