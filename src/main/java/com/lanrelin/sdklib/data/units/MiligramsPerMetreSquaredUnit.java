/*
 * Describes the milligrams-per-square-metre salt unit, using one resource string for both names.
 * Conversion is inherited from SaltBaseUnit, where SaltConvert has a branch for this unit on each
 * side.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class MiligramsPerMetreSquaredUnit extends SaltBaseUnit {
    @Override
    public String getLongName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.mg_m_);
    }

    @Override
    public String getShortName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.mg_m_);
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_MILIGRAMS_PER_METRE_SQUARED;
    }

    @Override
    public int getDefaultResolution() {
        // Readings in this unit default to resolution 0.
        return 0;
    }
}
