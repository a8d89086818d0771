/*
 * Haze values are stored as HazeUnit, the only display unit listed; displaying them only rounds to
 * one decimal.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class HazeUnits extends BaseUnits {

    public HazeUnits(BaseUnit use_unit) {

        super ( use_unit) ;

        // store unit MUST be haze
        mStoreUnit = new HazeUnit() ;
    }

    @Override
    public ArrayList<Class<? extends BaseUnit>> getDisplayUnits() {

        ArrayList<Class<? extends BaseUnit>> units = super.getDisplayUnits() ;

        units.add(HazeUnit.class) ;

        return units ;
    }
}
