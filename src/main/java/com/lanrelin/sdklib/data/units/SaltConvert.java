/*
 * Converts a salt reading between units in two stages. The from checks bring the value onto the
 * microsiemens-per-centimetre scale, which has no branch of its own, and the to checks then scale
 * it to the target. Units that match no branch pass through unchanged.
 */
package com.lanrelin.sdklib.data.units;

public class SaltConvert {
    public static double convert(BaseUnit from, BaseUnit to, double value)
    {
        double valueToConvertFrom = value;

        if (from instanceof PercentSalinityUnit) {
            // For example, 0.5 percent becomes 10000 here, and a PartsPerMillionUnit target then
            // halves it to 5000.
            valueToConvertFrom = valueToConvertFrom * 2 * 10000;
        }

        if (from instanceof PartsPerMillionUnit) {
            valueToConvertFrom = valueToConvertFrom * 2;
        }

        if (from instanceof MiliSiemensPerCentimetreUnit) {
            valueToConvertFrom = valueToConvertFrom * 1000;
        }

        if (from instanceof MiligramsPerMetreSquaredUnit) {
            valueToConvertFrom = (valueToConvertFrom / 10 / 0.016842105263157894) / 0.5;
        }

        if (from instanceof MicrogramsPerCentimetreSquaredUnit) {
            valueToConvertFrom = (valueToConvertFrom / 0.016842105263157894) / 0.5;
        }

        if (to instanceof PercentSalinityUnit) {
            valueToConvertFrom = valueToConvertFrom / 2 / 10000;
        }

        if (to instanceof PartsPerMillionUnit) {
            valueToConvertFrom = valueToConvertFrom / 2;
        }

        if (to instanceof MiliSiemensPerCentimetreUnit) {
            valueToConvertFrom = valueToConvertFrom / 1000;
        }

        if (to instanceof MiligramsPerMetreSquaredUnit) {
            // 0.008421052631578947 is half of 0.016842105263157894, so these to steps undo the
            // matching from steps above.
            valueToConvertFrom = (valueToConvertFrom *0.008421052631578947) *10;
        }

        if (to instanceof MicrogramsPerCentimetreSquaredUnit) {
            valueToConvertFrom = valueToConvertFrom *0.008421052631578947;
        }

        value = valueToConvertFrom;
        return value;
    }
}
