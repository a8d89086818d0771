/*
 * Groups profile readings, with MicronUnit as the store unit. Micron and thou are appended to the
 * inherited display list.
 */
package com.lanrelin.sdklib.data.units;

import java.util.ArrayList;

public class ProfileUnits extends BaseUnits{
	public ProfileUnits(BaseUnit aNativeUnit) {
		super(aNativeUnit);
		mStoreUnit=new MicronUnit();
	}
	
	@Override
	public ArrayList<Class<? extends BaseUnit>> getDisplayUnits()
	{
		ArrayList<Class<? extends BaseUnit>> aList=super.getDisplayUnits();
		aList.add(MicronUnit.class);
		aList.add(ThouUnit.class);
		return aList;
	}
}
