/*
 * Groups readings whose store unit is a runtime-configured OtherUnit, and appends that unit class
 * to the inherited display list.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class OtherUnits extends BaseUnits{
	public OtherUnits(BaseUnit aNativeUnit) {
		super(aNativeUnit);
		// This replaces the store unit after the base constructor has run.
		mStoreUnit=new OtherUnit();
	}
	
	@Override
	public ArrayList<Class<? extends BaseUnit>> getDisplayUnits()
	{
		ArrayList<Class<? extends BaseUnit>> aList=super.getDisplayUnits();
		aList.add(OtherUnit.class);
		return aList;
	}
}
