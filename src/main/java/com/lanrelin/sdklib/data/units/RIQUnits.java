/*
 * Groups RIQ readings, with RIQUnit as the store unit. RIQUnit is appended to the inherited
 * display list.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class RIQUnits extends BaseUnits{

	public RIQUnits(BaseUnit aNativeUnit) {
		super(aNativeUnit);
		mStoreUnit=new RIQUnit();
	}
	

	@Override
	public ArrayList<Class<? extends BaseUnit>> getDisplayUnits()
	{
		ArrayList<Class<? extends BaseUnit>> aList=super.getDisplayUnits();
		aList.add(RIQUnit.class);
		return aList;
	}
}
