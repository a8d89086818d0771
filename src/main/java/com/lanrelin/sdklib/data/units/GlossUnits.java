/*
 * Gloss values are stored as GlossUnit, the only display unit listed, so display conversion only
 * rounds to one decimal.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class GlossUnits extends BaseUnits {

    public GlossUnits(BaseUnit use_unit) {

        super ( use_unit) ;

        // store unit MUST be gloss
        mStoreUnit = new GlossUnit() ;
    }

    @Override
    public ArrayList<Class<? extends BaseUnit>> getDisplayUnits() {

        ArrayList<Class<? extends BaseUnit>> units = super.getDisplayUnits() ;

        units.add(GlossUnit.class) ;

        return units ;
    }
}
