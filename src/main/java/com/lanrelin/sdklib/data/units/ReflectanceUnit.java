/*
 * Describes the reflectance unit. It has a resource long name, a literal "%" short name, its
 * native reflectance code and a default resolution of 1.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class ReflectanceUnit extends BaseUnit {

	@Override
	public String getLongName() {
		return ElcoMasterSDK.getContext().getResources().getString(R.string.reflectance);
	}

	@Override
	public String getShortName() {
		return "%";
	}

	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_REFLECTANCE;
	}
	
	@Override
	public int getDefaultResolution() {
		return 1;
	}
		
}
