/*
 * Keeps adhesion values stored in megapascals and remembers the current batch's dolly size, whose
 * circular area Newton conversions divide or multiply by.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.batch.AdhesionBatch;
import com.lanrelin.sdklib.data.batch.Batch;

import java.util.ArrayList;

/**
 * Looks after current Adhesion units
 */

public class AdhesionUnits extends BaseUnits{

    // current dolly size
    private AdhesionBatch.DollySize mDollySize ;

    public AdhesionUnits( BaseUnit use_unit ) {

        // The base constructor installs a plain BaseUnit store unit, which is replaced right
        // after.
        super ( use_unit ) ;

        // store units MUST be pressure base unit (MPA)
        mStoreUnit = new MPAUnit() ;
    }

    @Override
    public void setupForBatch(Batch batch ) {
        if ( batch instanceof AdhesionBatch) {
            // Newton conversions read this size, so an adhesion batch must be set up before
            // converting to or from Newtons; other batch types keep the previous size.
            mDollySize = ((AdhesionBatch) batch).getDollySize();
        }
    }

    @Override
    public ArrayList<Class<? extends BaseUnit>> getDisplayUnits() {

        ArrayList<Class<? extends BaseUnit>> units = super.getDisplayUnits() ;

        units.add(MPAUnit.class ) ;
        units.add(PSIUnit.class) ;
        units.add(NewtonUnit.class) ;
        units.add(NewtonPerSquaredMMUnit.class) ;

        return units ;
    }

    public AdhesionBatch.DollySize getDollySize() {
        return mDollySize;
    }
}
