/*
 * Converts a value between measurement units by scaling through a shared root unit.
 */
package com.raldetia.mcaliper.model;

import com.raldetia.caliperdriver.MeasurementUnit;
import com.raldetia.mcaliper.model.dto.ToolType;

public abstract class Conversion {
    /**
     * Multiplies by the source ratio and divides by the target ratio, then rounds for the tool and
     * target unit. With ratios 10 and 1, a value of 3 becomes 30 before rounding. Equal units skip
     * both steps, so the value comes back unrounded.
     */
    public static double convert(double value, ToolType toolType, MeasurementUnit measurementTypeFrom, MeasurementUnit measurementTypeTo) {
        if (measurementTypeFrom != measurementTypeTo) {
            value = measurementTypeFrom.getConversionToRootRatio() * value / measurementTypeTo.getConversionToRootRatio();
            value = Rounding.round(value, toolType, measurementTypeTo);
        }
        return value;
    }

    public static double convert(double value, MeasurementUnit measurementTypeFrom, MeasurementUnit measurementTypeTo) {
        // Converts without rounding, and only when all of these hold: the units differ, at least
        // one has a parent, and either both parents match or one is null. Two units with different
        // non-null parents, or two units that both lack a parent, come back unchanged.
        if (measurementTypeFrom != measurementTypeTo
                && (measurementTypeFrom.getParent() != null || measurementTypeTo.getParent() != null)
                && (measurementTypeFrom.getParent() == measurementTypeTo.getParent()
                    || measurementTypeFrom.getParent() == null || measurementTypeTo.getParent() == null
                   )) {
            value = measurementTypeFrom.getConversionToRootRatio() * value / measurementTypeTo.getConversionToRootRatio();
        }
        return value;
    }
}
