/*
 * Screen density buckets, each with its multiplier, name and dpi; getCurrent maps the display's
 * densityDpi to a bucket.
 */
package com.raldetia.mcaliper.model;

import android.content.Context;
import android.util.DisplayMetrics;

public enum Density {
//                     mult    name      dpi
    LDPI             (0.75f,  "ldpi",   120),
    MDPI             (1.0f,   "mdpi",   160),
    HDPI             (1.5f,   "hdpi",   240),
    XHDPI            (2.0f,   "xhdpi",  320),
    XXHDPI           (3.0f,   "xxhdpi", 480),
    XXXHDPI          (4.0f,   "xxxhdpi",640);

    public static Density getCurrent(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return getByDensityDpi(metrics.densityDpi);
    }

    /**
     * Returns the highest bucket whose dpi is at or below the given value. For example, 420 gives
     * XHDPI (320 ≤ 420 < 480), anything under 160 gives LDPI, and 640 or above gives XXXHDPI.
     */
    private static Density getByDensityDpi(int densityDpi) {
        if (densityDpi < XXXHDPI.getDensityDpi()) {
            if (densityDpi < XXHDPI.getDensityDpi()) {
                if (densityDpi < XHDPI.getDensityDpi()) {
                    if (densityDpi < HDPI.getDensityDpi()) {
                        if (densityDpi < MDPI.getDensityDpi()) {
                            return LDPI;
                        } else {
                            return MDPI;
                        }
                    } else {
                        return HDPI;
                    }
                } else {
                    return XHDPI;
                }
            } else {
                return XXHDPI;
            }
        } else {
            return XXXHDPI;
        }
    }

    private int densityDpi;
    private String name;
    private float scalingFactor;

    Density(float scalingFactor, String name, int densityDpi) {
        this.scalingFactor = scalingFactor;
        this.name = name;
        this.densityDpi = densityDpi;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    @Override
    public String toString() {
        // Returns the lowercase name, such as "xhdpi", rather than the constant name.
        return name;
    }
}
