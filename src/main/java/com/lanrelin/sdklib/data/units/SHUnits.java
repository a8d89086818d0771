/*
 * Groups readings stored in grams per kilogram. Grams per kilogram and grains per pound are
 * appended to the inherited display list.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class SHUnits extends BaseUnits{

	public SHUnits(BaseUnit aNativeUnit) {
		super(aNativeUnit);
		mStoreUnit=new GrammsPerKilogramUnit();
	}

	@Override
	public ArrayList<Class<? extends BaseUnit>> getDisplayUnits()
	{
		ArrayList<Class<? extends BaseUnit>> aList=super.getDisplayUnits();
		aList.add(GrammsPerKilogramUnit.class);
		aList.add(GrainsPerPoundUnit.class);		
		return aList;
	}
}
