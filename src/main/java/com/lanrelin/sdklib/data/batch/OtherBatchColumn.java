/*
 * Column whose long and short names and unit details come from its owning batch, which must be an
 * OtherBatch, instead of the values given to the constructor. Both name getters return the batch
 * type. getUnits rewrites the display unit from the batch's unit name and resolution on every call
 * before returning it, so the batch's current values always win.
 */
package com.lanrelin.sdklib.data.batch;

import com.lanrelin.sdklib.data.units.BaseUnits;
import com.lanrelin.sdklib.data.units.OtherUnit;
import com.lanrelin.sdklib.data.units.OtherUnits;

public class OtherBatchColumn extends BatchColumn {

    public OtherBatchColumn (String longName, String shortName, BaseUnits units, Batch batch) {
        super(longName, shortName, units, batch);
    }

    @Override
    public String getLongName () {
        synchronized (mLock) {
            // The cast throws ClassCastException unless the batch given to the constructor is an
            // OtherBatch; the stored long name is never returned.
            OtherBatch otherBatch = (OtherBatch)mBatch;
            return otherBatch.getBatchType();
        }
    }

    @Override
    public String getShortName () {
        synchronized (mLock) {
            OtherBatch otherBatch = (OtherBatch)mBatch;
            return otherBatch.getBatchType();
        }
    }

    @Override
    public BaseUnits getUnits () {
        // These casts require the units passed in to be OtherUnits whose display unit is an
        // OtherUnit.
        OtherUnits tmpUnits = (OtherUnits)super.getUnits();
        OtherUnit displayUnit = (OtherUnit)tmpUnits.getDisplayUnit();
        OtherBatch otherBatch = (OtherBatch)mBatch;
        // Both names get the same unit name, so long and short labels match.
        displayUnit.setLongName(otherBatch.getUnitName());
        displayUnit.setShortName(otherBatch.getUnitName());
        displayUnit.setDefaultResolution(otherBatch.getUnitResolution());

        return tmpUnits;
    }

    @Override
    public Class<? extends BaseUnits> getUnitType () {
        synchronized (mLock) {
            return mUnits.getClass();
        }
    }
}
