/*
 * Maps each color scheme to a theme style resource id.
 */
package com.raldetia.mcaliper.model;

import com.raldetia.mcaliper.R;

public enum ColorScheme {
    LIGHT       (R.style.LightTheme),
    DARK        (R.style.DarkTheme);

    private int intRepresentation;

    /**
     * Linear search by style id; an id that matches no constant returns null, which callers must
     * handle.
     */
    public static ColorScheme getByValue(int intRepresentation) {
        for (ColorScheme colorScheme: values()) {
            if (colorScheme.getValue() == intRepresentation) {
                return colorScheme;
            }
        }
        return null;
    }

    ColorScheme(int intRepresentation) {
        this.intRepresentation = intRepresentation;
    }

    public int getValue() {
        return intRepresentation;
    }
}
