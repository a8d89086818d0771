/*
 * Groups RSpec readings, with RSpecUnit as the store unit. RSpecUnit is appended to the inherited
 * display list.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class RSpecUnits extends BaseUnits{

	public RSpecUnits(BaseUnit aNativeUnit) {
		super(aNativeUnit);
		mStoreUnit=new RSpecUnit();
	}
	

	@Override
	public ArrayList<Class<? extends BaseUnit>> getDisplayUnits()
	{
		ArrayList<Class<? extends BaseUnit>> aList=super.getDisplayUnits();
		aList.add(RSpecUnit.class);
		return aList;
	}
}
