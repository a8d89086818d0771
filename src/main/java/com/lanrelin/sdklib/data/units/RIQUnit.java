/*
 * Describes the RIQ unit, whose long and short names are both empty strings. Its default
 * resolution is 1.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

public class RIQUnit extends BaseUnit {

	@Override
	public String getLongName() {
		return "";
	}

	@Override
	public String getShortName() {
		return "";
	}

	@Override
	public int getNativeUnit() {	
		return NativeReadings.UNIT_RIQ;
	}

	@Override
	public int getDefaultResolution() {
		return 1;
	}
}
