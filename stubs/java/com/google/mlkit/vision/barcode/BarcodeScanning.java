package com.google.mlkit.vision.barcode;

/**
 * Stand-in for ML Kit's BarcodeScanning (com.google.mlkit:barcode-scanning, not served here): hands
 * out the ZXing-backed scanner stand-in.
 */
public class BarcodeScanning {

    /**
     * A scanner for every format ZXing reads.
     */
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
