package com.raldetia.mcaliper.model;

/**
 * Wait after a reading before the next step; toString is the settings spinner's label, e.g. "3 s".
 */
public enum DelayAfterMeasurement {
    ZERO_SECONDS(0),
    ONE_SECOND(1),
    TWO_SECONDS(2),
    THREE_SECONDS(3),
    FOUR_SECONDS(4),
    FIVE_SECONDS(5);

    /**
     * Returns null for a number of seconds with no constant.
     */
    public static DelayAfterMeasurement getBySeconds(int seconds) {
        for (DelayAfterMeasurement value : values()) {
            if (value.getSeconds() == seconds) {
                return value;
            }
        }
        return null;
    }

    private int seconds;

    DelayAfterMeasurement(int seconds) {
        this.seconds = seconds;
    }

    public int getSeconds() {
        return seconds;
    }

    @Override
    public String toString() {
        return seconds + " s";
    }
}
