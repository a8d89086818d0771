/*
 * Choices for the largest automatic zoom, stored as whole percents from 120 to 190.
 */
package com.raldetia.mcaliper.model;

public enum MaxAutoScaleFactor {
    TWENTY_PERCENT(120),
    THIRTY_PERCENT(130),
    FORTY_PERCENT(140),
    FIFTY_PERCENT(150),
    SIXTY_PERCENT(160),
    SEVENTY_PERCENT(170),
    EIGHTY_PERCENT(180),
    NINETY_PERCENT(190);

    /**
     * Compares floats exactly, so only a value that getPercentage produces will match; for
     * example, 1.5f returns FIFTY_PERCENT, and anything else returns null.
     */
    public static MaxAutoScaleFactor getByPercentage(float percentage) {
        for (MaxAutoScaleFactor value: values()) {
            if (value.getPercentage() == percentage) {
                return value;
            }
        }
        return null;
    }

    private int intRepresentation;

    MaxAutoScaleFactor(int intRepresentation) {
        this.intRepresentation = intRepresentation;
    }

    /**
     * Returns a factor, not a percent: 150 gives 1.5.
     */
    public float getPercentage() {
        return intRepresentation / 100f;
    }

    @Override
    public String toString() {
        return String.valueOf(intRepresentation) + "%";
    }
}
