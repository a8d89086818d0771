/*
 * Describes the parts-per-million salt unit, with separate long and short resource names.
 * Conversion is inherited from SaltBaseUnit, where SaltConvert doubles input from this unit and
 * halves output to it.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class PartsPerMillionUnit extends SaltBaseUnit {
    @Override
    public String getLongName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.parts_per_million);
    }

    @Override
    public String getShortName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.ppm);
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_PARTS_PER_MILLION;
    }

    @Override
    public int getDefaultResolution() {
        return 0;
    }
}
