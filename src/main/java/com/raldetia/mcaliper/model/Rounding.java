/*
 * Turns a tool type's per-unit precision into a count of decimal places and rounds readings to
 * that count. getDigitsAfterDecimalPoint picks the precision set for the requested unit, and for
 * the four length units it falls back to the paired unit's precision when that precision is
 * missing. round then builds a DecimalFormat pattern with that many optional digits and parses the
 * formatted text back into a double.
 */
package com.raldetia.mcaliper.model;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.model.dto.ToolType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public abstract class Rounding {
    /**
     * Returns null when neither the unit's precision nor its fallback is set, and throws for a
     * unit with no branch below. For INCH, a missing inch precision falls back to the mils
     * precision times two, so mils 1 gives 2 places. For MILS, the inch precision is halved with
     * integer division, so inch 3 gives 1. MM and MICRON fall back to each other in the same way.
     */
    public static Integer getDigitsAfterDecimalPoint(ToolType deviceType, MeasurementUnit unit) {
        if (unit == MeasurementUnit.INCH) {
            if (deviceType.getPrecisionInch() != null) {
                return deviceType.getPrecisionInch().getPrecision();
            }
            if (deviceType.getPrecisionMils() != null) {
                return deviceType.getPrecisionMils().getPrecision() * 2;
            }
            return null;
        }

        if (unit == MeasurementUnit.MILS) {
            if (deviceType.getPrecisionMils() != null) {
                return deviceType.getPrecisionMils().getPrecision();
            }
            if (deviceType.getPrecisionInch() != null) {
                return deviceType.getPrecisionInch().getPrecision() / 2;
            }
            return null;

        }

        if (unit == MeasurementUnit.MM) {
            if (deviceType.getPrecisionMm() != null) {
                return deviceType.getPrecisionMm().getPrecision();
            }
            if (deviceType.getPrecisionMicron() != null) {
                return deviceType.getPrecisionMicron().getPrecision() * 2;
            }
            return null;
        }

        if (unit == MeasurementUnit.MICRON) {
            if (deviceType.getPrecisionMicron() != null) {
                return deviceType.getPrecisionMicron().getPrecision();
            }
            if (deviceType.getPrecisionMm() != null) {
                return deviceType.getPrecisionMm().getPrecision() / 2;
            }
            return null;
        }

        // Angle, torque and weight units have no fallback, so a missing precision gives null.
        if (unit == MeasurementUnit.DEG) {
            return deviceType.getPrecisionDegree() != null
                    ? deviceType.getPrecisionDegree().getPrecision()
                    : null;
        }

        if (unit == MeasurementUnit.NM) {
            return deviceType.getPrecisionNm() != null
                    ? deviceType.getPrecisionNm().getPrecision()
                    : null;
        }

        if (unit == MeasurementUnit.FTLB) {
            return deviceType.getPrecisionFtlb() != null
                    ? deviceType.getPrecisionFtlb().getPrecision()
                    : null;
        }

        if (unit == MeasurementUnit.KG) {
            return deviceType.getPrecisionKg() != null
                    ? deviceType.getPrecisionKg().getPrecision()
                    : null;
        }

        if (unit == MeasurementUnit.G) {
            return deviceType.getPrecisionG() != null
                    ? deviceType.getPrecisionG().getPrecision()
                    : null;
        }

        if (unit == MeasurementUnit.LB) {
            return deviceType.getPrecisionLb() != null
                    ? deviceType.getPrecisionLb().getPrecision()
                    : null;
        }

        if (unit == MeasurementUnit.OZ) {
            return deviceType.getPrecisionOz() != null
                    ? deviceType.getPrecisionOz().getPrecision()
                    : null;
        }

        throw new IllegalArgumentException("Cannot find the precision for " + deviceType.getName() + ":" + unit.name());
    }

    public static double round(double value, ToolType deviceType, MeasurementUnit unit) {
        if (deviceType == null) {
            throw new IllegalArgumentException("The device type cannot be null");
        }
        if (unit == null) {
            throw new IllegalArgumentException("The unit cannot be null");
        }

        // A null precision becomes an IllegalArgumentException here, so the method never formats
        // without one.
        Integer precision = getDigitsAfterDecimalPoint(deviceType, unit);
        if (precision == null) {
            throw new IllegalArgumentException("Cannot find the precision for " + deviceType.getName() + ":" + unit.name());
        }

        // Example: precision 3 gives the pattern #.###, so 2.34567 formats as 2.346 and 1.5 stays
        // 1.5, because # drops trailing zeros.
        String formatStr = "#.";
        for (int i = 0; i < precision; ++i) {
            formatStr += "#";
        }

        // Locale.US fixes the decimal separator as a dot, so Double.valueOf can parse the text
        // whatever the device locale. The pattern has no grouping, so no thousands separators
        // appear. DecimalFormat rounds half-even by default.
        DecimalFormat format = new DecimalFormat(formatStr, new DecimalFormatSymbols(Locale.US));
        String stringVal = format.format(value);
        return Double.valueOf(stringVal);
    }
}
