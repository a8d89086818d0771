/*
 * Routes each salt unit's conversion through SaltConvert, with this unit as the target, before the
 * inherited conversion runs.
 */
package com.lanrelin.sdklib.data.units;

public class SaltBaseUnit extends BaseUnit {
    @Override
    protected double convert(BaseUnits aContainer, BaseUnit aFromUnit, double aReadingToConvert, boolean aConvertToBase, double aNumberOfDecimals) {
        return super.convert(aContainer, aFromUnit, SaltConvert.convert(aFromUnit,this,aReadingToConvert), aConvertToBase, aNumberOfDecimals);
    }
}
