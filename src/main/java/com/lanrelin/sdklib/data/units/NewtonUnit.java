/*
 * Describes the newton adhesion unit, using one resource string for both names. Conversion is
 * inherited from AdhesionBaseUnit, and this class adds its native reading code and a default
 * resolution of 0.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class NewtonUnit extends AdhesionBaseUnit {
    @Override
    public String getLongName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.newton_abbr);
    }

    @Override
    public String getShortName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.newton_abbr);
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_NEWTON;
    }

    @Override
    public int getDefaultResolution() {
        return 0;
    }
}
