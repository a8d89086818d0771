/*
 * Temperature readings use Celsius as the store unit, and the display list adds Celsius then
 * Fahrenheit to whatever list the base class returns.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class TemperatureUnits extends BaseUnits
{
    public TemperatureUnits(final BaseUnit displayUnit)
    {
        super(displayUnit);
        mStoreUnit = new CelsiusUnit();
    }

    @Override
    public ArrayList<Class<? extends BaseUnit>> getDisplayUnits()
    {
        final ArrayList<Class<? extends BaseUnit>> supportedUnits = super.getDisplayUnits();
        supportedUnits.add(CelsiusUnit.class);
        supportedUnits.add(FahrenheitUnit.class);
        return supportedUnits;
    }
}
