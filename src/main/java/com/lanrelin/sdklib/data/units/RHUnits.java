/*
 * Groups relative humidity readings, with RHUnit as the store unit. RHUnit is appended to the
 * inherited display list.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class RHUnits extends BaseUnits{
	public RHUnits(BaseUnit aNativeUnit) {
		super(aNativeUnit);
		mStoreUnit=new RHUnit();
	}

	@Override
	public ArrayList<Class<? extends BaseUnit>> getDisplayUnits()
	{
		ArrayList<Class<? extends BaseUnit>> aList=super.getDisplayUnits();
		aList.add(RHUnit.class);
		return aList;
	}
}
