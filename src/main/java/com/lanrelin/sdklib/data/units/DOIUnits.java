/*
 * DOI values are stored as DOIUnit, the only display unit listed; converting between the two only
 * rounds.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class DOIUnits extends BaseUnits {

    public DOIUnits(BaseUnit use_unit) {

        super ( use_unit) ;

        // store unit MUST be DOI
        mStoreUnit = new DOIUnit() ;
    }

    @Override
    public ArrayList<Class<? extends BaseUnit>> getDisplayUnits() {

        ArrayList<Class<? extends BaseUnit>> units = super.getDisplayUnits() ;

        units.add(DOIUnit.class) ;

        return units ;
    }

}
