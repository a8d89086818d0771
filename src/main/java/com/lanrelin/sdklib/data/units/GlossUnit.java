/*
 * Gloss store and display unit with no conversion override, so values are only rounded to one
 * decimal and formatted as "0.0", or "0.00" for statistics.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Gloss unit (gu).
 */

public class GlossUnit extends BaseUnit  {

    public GlossUnit() {
    }

    @Override
    public String getLongName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string.gu ) ;
    }

    @Override
    public String getShortName () {
        // The short and long names use the same resource string.
        return ElcoMasterSDK.getContext().getResources().getString( R.string.gu ) ;
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_GLOSS;
    }

    @Override
    public int getDefaultResolution() {
        return 1 ;
    }
}
