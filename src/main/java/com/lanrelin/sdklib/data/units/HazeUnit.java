/*
 * Haze store and display unit with no conversion, so values are only rounded to one decimal; both
 * names come from the same resource.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class HazeUnit extends BaseUnit  {

    public HazeUnit() {
    }

    @Override
    public String getLongName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string.hu ) ;
    }

    @Override
    public String getShortName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string.hu ) ;
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_HAZE;
    }

    /**
     * This gives a 0.1 rounding step, and 0.01 for statistics.
     */
    @Override
    public int getDefaultResolution() {
        return 1 ;
    }
}
