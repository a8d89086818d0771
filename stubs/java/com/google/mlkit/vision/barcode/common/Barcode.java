package com.google.mlkit.vision.barcode.common;

/**
 * Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning, not served here): a barcode
 * found by the scanner stand-in, with its raw value.
 */
public class Barcode {

    private final String rawValue;

    /**
     * Built by the scanner stand-in from the decoded text.
     */
    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
