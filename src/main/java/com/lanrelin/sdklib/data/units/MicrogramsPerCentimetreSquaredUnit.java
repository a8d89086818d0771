/*
 * Describes the micrograms-per-square-centimetre salt unit, using one resource string for both
 * names. Conversion is inherited from SaltBaseUnit, where SaltConvert has a matching branch for
 * this unit on each side.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class MicrogramsPerCentimetreSquaredUnit extends SaltBaseUnit {
    @Override
    public String getLongName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string._g_cm_);
    }

    @Override
    public String getShortName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string._g_cm_);
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_MICROGRAMS_PER_CENTIMETRE_SQUARED;
    }

    @Override
    public int getDefaultResolution() {
        // Default resolution is 1, unlike the 0 used by the microsiemens unit.
        return 1;
    }
}
