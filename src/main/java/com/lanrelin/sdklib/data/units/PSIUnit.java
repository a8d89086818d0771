/*
 * Describes the pounds-per-square-inch adhesion unit, using one resource string for both names.
 * Conversion is inherited from AdhesionBaseUnit, and this class adds its native reading code and a
 * default resolution of 0.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class PSIUnit extends AdhesionBaseUnit {
    @Override
    public String getLongName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.psi);
    }

    @Override
    public String getShortName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.psi);
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_POUNDS_PER_SQUARE_INCH;
    }

    @Override
    public int getDefaultResolution() {
        return 0;
    }
}
