/*
 * Log haze values are stored as HazeLogUnit, the only display unit listed, so display conversion
 * only rounds to one decimal.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class HazeLogUnits extends BaseUnits {

    public HazeLogUnits(BaseUnit use_unit) {

        super ( use_unit) ;

        // store unit MUST be log haze
        mStoreUnit = new HazeLogUnit() ;
    }

    @Override
    public ArrayList<Class<? extends BaseUnit>> getDisplayUnits() {

        ArrayList<Class<? extends BaseUnit>> units = super.getDisplayUnits() ;

        units.add(HazeLogUnit.class) ;

        return units ;
    }
}
