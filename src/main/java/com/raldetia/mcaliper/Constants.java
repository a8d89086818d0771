package com.raldetia.mcaliper;

/**
 * This class contains constants
 */
public interface Constants {

    /**
     * Indicates whether a taken measurement shall be displayed big.
     */
    boolean SHOW_MEASUREMENT_BIG = true;

    /**
     * Indicates how many seconds shall measurement stay displayed.
     */
    int SHOW_MEASUREMENT_BIG_SECONDS = 1;
}
