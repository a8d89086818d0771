/*
 * Groups relative temperature readings, with RelativeCelsiusUnit as the store unit. Both relative
 * units are appended to the inherited display list.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class RelativeTemperatureUnits extends BaseUnits
{
    public RelativeTemperatureUnits(BaseUnit aNativeUnit) {
        super(aNativeUnit);
        mStoreUnit = new RelativeCelsiusUnit();
    }

    /**
     * Maps an absolute CelsiusUnit or FahrenheitUnit to a new matching relative unit. Any other
     * unit, or null, yields null, so callers must check the result.
     */
    public static BaseUnit getRelativeClass(BaseUnit aTo)
    {
        if (aTo instanceof CelsiusUnit)
        {
            return new RelativeCelsiusUnit();
        }
        else if (aTo instanceof FahrenheitUnit)
        {
            return new RelativeFahrenheitUnit();
        }
        return null;
    }

    @Override
    public ArrayList<Class<? extends BaseUnit>> getDisplayUnits()
    {
        ArrayList<Class<? extends BaseUnit>> aList=super.getDisplayUnits();
        aList.add(RelativeCelsiusUnit.class);
        aList.add(RelativeFahrenheitUnit.class);
        return aList;
    }
}
