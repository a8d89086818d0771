/*
 * Device classes, each with a minimum screen width in dp and in inches; PHONE starts at zero.
 */
package com.raldetia.mcaliper.model;

public enum AndroidDeviceType {
//             min width (dp)    min width (inch)

    PHONE       (0,                 0.0),
    TABLET      (600,               6.5);

    private int minWidthDp;
    private double minWidthInch;

    AndroidDeviceType(int minWidthDp, double minWidthInch) {
        this.minWidthDp = minWidthDp;
        this.minWidthInch = minWidthInch;
    }
}
