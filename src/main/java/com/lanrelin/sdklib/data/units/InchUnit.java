/*
 * Inch display unit at four decimals: it divides micron, millimetre or thou input down to inches,
 * passes any other source through unchanged, and then rounds.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class InchUnit extends BaseUnit {

    public InchUnit() {
    }

    @Override
    public String getLongName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string.inch ) ;
    }

    @Override
    public String getShortName () {
        return ElcoMasterSDK.getContext().getResources().getString( R.string.in) ;
    }

    public int getNativeUnit() {
        return NativeReadings.UNIT_INCH;
    }

    @Override
    public int getDefaultResolution() {
        // Four decimals give a 0.0001 rounding step, and five decimals for statistics.
        return 4 ;
    }

    @Override
    protected double convert(BaseUnits baseUnits, BaseUnit baseUnit, double value, boolean round, double scaler_resolution ) {

        // The first matching branch wins; for example, 25.4 mm ÷ 25.4 = 1.0000 in and 12700 µm ÷
        // 25400 = 0.5000 in.
        if (baseUnit instanceof MicronUnit) {
            value /= 25400 ;
        } else if ( baseUnit instanceof MillimetreUnit) {
            value /= 25.4 ;
        } else if ( baseUnit instanceof ThouUnit) {
            value /= 1000 ;
        }

        return super.convert(baseUnits, baseUnit, value, round, scaler_resolution) ;
    }


}
