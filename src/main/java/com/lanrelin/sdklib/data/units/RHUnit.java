/*
 * Describes the relative humidity unit. It has a resource long name, a literal "%" short name, the
 * native percent code and a default resolution of 1.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class RHUnit extends BaseUnit{		
	
	@Override
	public String getLongName() {
		return ElcoMasterSDK.getContext().getResources().getString(R.string.rh);
	}

	@Override
	public String getShortName() {
		return "%";
	}

	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_PERCENT;
	}

	@Override
	public int getDefaultResolution() {
		return 1;
	}	
}
