package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Describes the percent salinity salt unit. It has a resource long name and a literal "%" short
 * name, and its default resolution is 4 because values are small fractions.
 */
public class PercentSalinityUnit extends SaltBaseUnit {
    @Override
    public String getLongName() {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.percent_salinity);
    }

    @Override
    public String getShortName() {
        return "%";
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_PERCENT_SALINITY;
    }

    @Override
    public int getDefaultResolution() {
        return 4;
    }
}
