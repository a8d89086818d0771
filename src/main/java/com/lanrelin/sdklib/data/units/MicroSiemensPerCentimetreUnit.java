/*
 * Describes the microsiemens-per-centimetre salt unit, using one resource string for both names.
 * Its conversion comes from SaltBaseUnit, and SaltConvert has no branch for this unit on either
 * side.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class MicroSiemensPerCentimetreUnit extends SaltBaseUnit {
    @Override
    public String getLongName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.us_cm);
    }

    @Override
    public String getShortName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.us_cm);
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_MICROSIEMENS_PER_CENTIMETRE;
    }

    @Override
    public int getDefaultResolution() {
        // Readings in this unit default to resolution 0.
        return 0;
    }
}
