/*
 * Defines the millimetre length unit, with localized names, its native reading code and a default
 * resolution of 2. Its convert hook scales micron, inch and thou input into millimetres before the
 * inherited conversion runs.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class MillimetreUnit extends BaseUnit
{
	@Override
	public String getLongName()
	{
		return ElcoMasterSDK.getContext().getResources().getString(R.string.millimetre);
	}

	@Override
	public String getShortName()
	{
		return ElcoMasterSDK.getContext().getResources().getString(R.string.mm);
	}

	@Override
	protected double convert(BaseUnits aContainer, BaseUnit aFromUnit, double aReadingToConvert, boolean aConvertToBase, double aNumberOfDecimals)
	{
		double aFinal = aReadingToConvert;
		if (aFromUnit instanceof MicronUnit)
		{
			// Division runs in double arithmetic, so 250 microns gives 0.25 mm.
			aFinal = aReadingToConvert / 1000;
		}
		else if (aFromUnit instanceof InchUnit)
		{
			// For example, 2 inches gives 50.8 mm.
			aFinal = aReadingToConvert * 25.4;
		}
		else if (aFromUnit instanceof ThouUnit)
		{
			// A thou is 0.0254 mm, so 10 thou gives 0.254 mm. Any other source unit passes through
			// unchanged.
			aFinal = aReadingToConvert * 0.0254;
		}
		return super.convert(aContainer, aFromUnit, aFinal, aConvertToBase, aNumberOfDecimals);
	}

	@Override
	public int getNativeUnit()
	{
		return NativeReadings.UNIT_MM;
	}

	@Override
	public int getDefaultResolution()
	{
		return 2;
	}
}
