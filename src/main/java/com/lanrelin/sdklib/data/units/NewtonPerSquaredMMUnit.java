/*
 * Describes the newton-per-square-millimetre adhesion unit, using one resource string for both
 * names. Its conversion is whatever AdhesionBaseUnit provides, and it adds only a native reading
 * code and a default resolution of 2.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class NewtonPerSquaredMMUnit extends AdhesionBaseUnit {
    @Override
    public String getLongName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.n_mm_);
    }

    @Override
    public String getShortName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.n_mm_);
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_NEWTON_PER_MILIMETRE_SQUARED;
    }

    @Override
    public int getDefaultResolution() {
        return 2;
    }
}
