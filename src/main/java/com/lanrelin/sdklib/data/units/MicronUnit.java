/*
 * Defines the micron length unit, with localized names, its native reading code and a default
 * resolution of 1. Its convert hook scales millimetre, inch and thou input into microns before the
 * inherited conversion runs.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class MicronUnit extends BaseUnit{
		
	@Override
	public String getLongName() {		
		return ElcoMasterSDK.getContext().getResources().getString(R.string.micron);
	}

	@Override
	public String getShortName() {		
		return ElcoMasterSDK.getContext().getResources().getString(R.string._m);
	}

	@Override
	protected double convert(BaseUnits aContainer, BaseUnit aFromUnit, double aReadingToConvert, boolean aConvertToBase, double aNumberOfDecimals) {
		double aFinal=aReadingToConvert;
        if(aFromUnit instanceof MillimetreUnit) {
        	// For example, 0.5 mm becomes 500 microns.
        	aFinal=aReadingToConvert*1000;
        } else if(aFromUnit instanceof InchUnit) {
        	// An inch is 25.4 mm, so 0.01 inch gives 254 microns.
        	aFinal=aReadingToConvert*25400;
        } else if(aFromUnit instanceof ThouUnit) {
        	// A thou is a thousandth of an inch, so 25.4 microns, and 2 thou gives 50.8. Any other
        	// source unit, including MicronUnit itself, passes through unchanged.
        	aFinal=aReadingToConvert*25.4;
        }        
        return super.convert(aContainer, aFromUnit, aFinal, aConvertToBase, aNumberOfDecimals);
	}

	@Override
	public int getNativeUnit()
	{
		return NativeReadings.UNIT_MICRON;
	}

	@Override
	public int getDefaultResolution() {		
		return 1;
	}	
}
