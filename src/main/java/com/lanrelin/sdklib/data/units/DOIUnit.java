/*
 * DOI store and display unit with one decimal and no conversion of its own, so values are only
 * rounded to 0.1.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

public class DOIUnit extends BaseUnit {

    public DOIUnit () {

    }

    /**
     * Both names are empty strings.
     */
    @Override
    public String getLongName () {
        return "" ;
    }

    @Override
    public String getShortName () {
        return "" ;
    }

    @Override
    public int getNativeUnit() {
        return NativeReadings.UNIT_DOI;
    }

    @Override
    public int getDefaultResolution() { return 1 ; }

}
