/*
 * Groups surface cleanliness readings, with microsiemens per centimetre as the store unit. Six
 * salt units are appended to the inherited display list, and each of them converts through
 * SaltConvert.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class SurfaceCleanlinessUnits extends BaseUnits {
    public SurfaceCleanlinessUnits(BaseUnit aNativeUnit) {
        super(aNativeUnit);
        // Microsiemens is the scale SaltConvert uses between its two stages, so converting to the
        // store unit needs only the from step.
        mStoreUnit = new MicroSiemensPerCentimetreUnit();
    }

    @Override
    public ArrayList<Class<? extends BaseUnit>> getDisplayUnits() {
        ArrayList<Class<? extends BaseUnit>> aList = super.getDisplayUnits();
        aList.add(MicrogramsPerCentimetreSquaredUnit.class);
        aList.add(MiligramsPerMetreSquaredUnit.class);
        aList.add(MicroSiemensPerCentimetreUnit.class);
        aList.add(MiliSiemensPerCentimetreUnit.class);
        aList.add(PartsPerMillionUnit.class);
        aList.add(PercentSalinityUnit.class);

        return aList;
    }
}
