/*
 * Groups reflectance readings, with ReflectanceUnit as the store unit. ReflectanceUnit is appended
 * to the inherited display list.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class ReflectanceUnits extends BaseUnits{

	public ReflectanceUnits(BaseUnit aNativeUnit) {
		super(aNativeUnit);
		mStoreUnit=new ReflectanceUnit();
	}
	

	@Override
	public ArrayList<Class<? extends BaseUnit>> getDisplayUnits()
	{
		ArrayList<Class<? extends BaseUnit>> aList=super.getDisplayUnits();
		aList.add(ReflectanceUnit.class);
		return aList;
	}
}
