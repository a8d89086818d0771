/*
 * Thou (mil) unit that takes its long and short names from the SDK context's string resources and
 * reports the native mils code with a default resolution of 2.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class ThouUnit extends BaseUnit
{
    @Override
    public String getLongName()
    {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.mils_long);
    }

    @Override
    public String getShortName()
    {
        return ElcoMasterSDK.getContext().getResources().getString(R.string.mils_short);
    }

    @Override
    protected double convert(final BaseUnits destUnit, final BaseUnit value, double reading, boolean showFullRange, double maxReading)
    {
        // The source unit picks the factor before the base conversion runs: 50.8 microns / 25.4 =
        // 2 mils, 0.0508 mm / 0.0254 = 2 mils, 0.002 in * 1000 = 2 mils; any other source unit
        // passes through unscaled.
        if (value instanceof MicronUnit)
        {
            // Convert from microns to mils
            reading /= 25.4;
        }
        else if (value instanceof MillimetreUnit)
        {
            // Convert from millimetres to mils
            reading /= 0.0254;
        }
        else if (value instanceof InchUnit)
        {
            // Convert from inches to mils
            reading *= 1000;
        }

        return super.convert(destUnit, value, reading, showFullRange, maxReading);
    }

    @Override
    public int getNativeUnit()
    {
        return NativeReadings.UNIT_MILS;
    }

    @Override
    public int getDefaultResolution()
    {
        return 2;
    }
}
