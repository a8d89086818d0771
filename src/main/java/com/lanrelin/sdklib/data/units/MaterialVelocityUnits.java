/*
 * Stores material velocity in metres per second and offers that unit or inches per microsecond;
 * the latter converts from stored m/s, so 5900 m/s displays as 0.2323.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

/**
 * Material Velocity Units
 *
 */

public class MaterialVelocityUnits extends BaseUnits {

    public MaterialVelocityUnits(BaseUnit use_unit) {

        super ( use_unit) ;

        // store unit MUST be metres per second
        mStoreUnit = new MetresPerSecondUnit() ;
    }

    @Override
    public ArrayList<Class<? extends BaseUnit>> getDisplayUnits() {

        ArrayList<Class<? extends BaseUnit>> units = super.getDisplayUnits() ;

        units.add(MetresPerSecondUnit.class ) ;
        units.add(InchesPerMicrosecondUnit.class) ;

        return units ;
    }
}
