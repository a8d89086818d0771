package com.raldetia.mcaliper.util;

/**
 * Text to number conversions that never throw.
 */
public abstract class Converter {

    /**
     * Reads the text as an int, ignoring surrounding blanks and any fraction ("3", " 3 ", "3.0"
     * give 3). Null or text that is no number gives Integer.MAX_VALUE, so it sorts last.
     */
    public static int toIntLenient(String text) {
        if (text == null) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(text.trim());
            } catch (NumberFormatException e2) {
                return Integer.MAX_VALUE;
            }
        }
    }
}
