/*
 * Lists the supported image widths, each with a pixel count. getByPixels finds a width by its
 * pixel count, and toString prints that count.
 */
package com.raldetia.mcaliper.model;

public enum SupportedImageWidth {
    W_180(0, 180), W_270(1, 270), W_360(2, 360), W_540(3, 540), W_720(4, 720), W_1080(5, 1080), W_1440(6, 1440);

    private int index;
    private int pixels;

    SupportedImageWidth(int index, int pixels) {
        this.index = index;
        this.pixels = pixels;
    }

    public int getPixels() {
        return pixels;
    }

    /**
     * Needs an exact match: 720 gives W_720, while 700 gives null.
     */
    public static SupportedImageWidth getByPixels(int a_pixels) {
        SupportedImageWidth result = null;
        for (SupportedImageWidth w : values()) {
            if (w.pixels == a_pixels) {
                result = w;
                break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return String.valueOf(getPixels());
    }
}
