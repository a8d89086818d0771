/*
 * Thickness readings use microns as the store unit, and the display list extends the base class
 * list with microns, millimetres, inches and thou, in that order.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class ThicknessUnits extends BaseUnits
{
    public ThicknessUnits(final BaseUnit displayUnit)
    {
        super(displayUnit);
        // Assigned after the super call, so this value replaces anything the base constructor put
        // in the field.
        mStoreUnit = new MicronUnit();
    }

    @Override
    public ArrayList<Class<? extends BaseUnit>> getDisplayUnits()
    {
        final ArrayList<Class<? extends BaseUnit>> supportedUnits = super.getDisplayUnits();
        supportedUnits.add(MicronUnit.class);
        supportedUnits.add(MillimetreUnit.class);
        supportedUnits.add(InchUnit.class);
        supportedUnits.add(ThouUnit.class);
        return supportedUnits;
    }
}
