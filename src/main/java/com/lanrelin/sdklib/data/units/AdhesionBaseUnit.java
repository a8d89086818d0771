/*
 * Adhesion display units convert through the dolly-size-aware pressure conversion first, then
 * apply the shared optional rounding.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Base display unit for adhesion scale
 */

public class AdhesionBaseUnit extends BaseUnit {

    @Override
    protected double convert(BaseUnits baseUnits, BaseUnit baseUnit, double value, boolean round, double scaler_resolution ) {

        // baseUnits must be an AdhesionUnits, otherwise this cast throws.
        value = AdhesionConvert.convert( (AdhesionUnits)baseUnits, baseUnit,this, value);

        return  super.convert(baseUnits, baseUnit, value, round, scaler_resolution);
    }

}
