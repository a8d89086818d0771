/*
 * Describes the RSpec unit, which returns the same one-character literal for both names. It
 * reports the haze native code and a default resolution of 1.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

public class RSpecUnit extends BaseUnit {

	@Override
	public String getLongName() {	
		return "\uFFFD";
	}

	@Override
	public String getShortName() {
		return "\uFFFD";
	}

	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_HAZE;
	}

	@Override
	public int getDefaultResolution() {
		return 1;
	}
	
}
