/*
 * Describes the millisiemens-per-centimetre salt unit, using one resource string for both names.
 * Conversion is inherited from SaltBaseUnit, where SaltConvert multiplies or divides by 1000 for
 * this unit.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class MiliSiemensPerCentimetreUnit extends SaltBaseUnit {
    @Override
    public String getLongName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.ms_cm);
    }

    @Override
    public String getShortName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.ms_cm);
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_MILISIEMENS_PER_CENTIMETRE;
    }

    @Override
    public int getDefaultResolution() {
        // Default resolution 3 is the highest among the conductivity units here.
        return 3;
    }
}
