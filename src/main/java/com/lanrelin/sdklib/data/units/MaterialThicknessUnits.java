/*
 * Stores thickness in millimetres and offers millimetres and inches; inch display goes through
 * InchUnit's millimetre branch, so 2.54 mm shows as 0.1000 in.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

/**
 * Material Thickness Units
 *
 */

public class MaterialThicknessUnits extends BaseUnits {

    public MaterialThicknessUnits(BaseUnit use_unit) {

        super ( use_unit) ;

        // store unit MUST be millimetre
        mStoreUnit = new MillimetreUnit() ;
    }

    @Override
    public ArrayList<Class<? extends BaseUnit>> getDisplayUnits() {

        ArrayList<Class<? extends BaseUnit>> units = super.getDisplayUnits() ;

        units.add(MillimetreUnit.class ) ;
        units.add(InchUnit.class) ;

        return units ;
    }
}
