/*
 * Stores conductivity values in microsiemens per centimetre and lists four display units; each
 * display unit's own convert maps stored values to its scale.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class ConductivityUnits extends BaseUnits {

    public ConductivityUnits(BaseUnit use_unit) {

        // The base constructor sets a plain store unit, which the next statement replaces.
        super ( use_unit) ;

        // store unit MUST be micro siemens per centimetre
        mStoreUnit = new MicroSiemensPerCentimetreUnit();
    }

    @Override
    public ArrayList<Class<? extends BaseUnit>> getDisplayUnits() {

        ArrayList<Class<? extends BaseUnit>> units = super.getDisplayUnits() ;

        units.add(MicroSiemensPerCentimetreUnit.class ) ;
        units.add(MiliSiemensPerCentimetreUnit.class) ;
        units.add(PartsPerMillionUnit.class) ;
        units.add(PercentSalinityUnit.class) ;

        return units ;
    }

}
