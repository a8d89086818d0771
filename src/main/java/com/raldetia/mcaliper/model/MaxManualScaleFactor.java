/*
 * Choices for the largest manual zoom, from 200 to 500 percent. getPercentage returns the factor
 * (FOUR gives 4.0), and toString gives "400%".
 */
package com.raldetia.mcaliper.model;

public enum MaxManualScaleFactor {
    TWO(200),
    THREE(300),
    FOUR(400),
    FIVE(500);

    /**
     * Exact float match; any factor other than 2.0, 3.0, 4.0 or 5.0 returns null.
     */
    public static MaxManualScaleFactor getByPercentage(float percentage) {
        for (MaxManualScaleFactor value: values()) {
            if (value.getPercentage() == percentage) {
                return value;
            }
        }
        return null;
    }

    private int intRepresentation;

    MaxManualScaleFactor(int intRepresentation) {
        this.intRepresentation = intRepresentation;
    }

    public float getPercentage() {
        return intRepresentation / 100f;
    }

    @Override
    public String toString() {
        return String.valueOf(intRepresentation) + "%";
    }
}
