/*
 * Megapascal adhesion unit with two decimals: through AdhesionBaseUnit it converts PSI or Newton
 * input, and as the adhesion store unit it receives display values converted back to MPa.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class MPAUnit extends AdhesionBaseUnit {

    public MPAUnit() {
    }

    @Override
    public String getLongName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string.mpa ) ;
    }

    @Override
    public String getShortName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string.mpa) ;
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_MEGAPASCALS;
    }

    @Override
    public int getDefaultResolution() {
        return 2 ;
    }
}
