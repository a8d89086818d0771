package com.raldetia.mcaliper.vision;

import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.List;

/**
 * Told on the main thread about the barcodes found in one camera frame; the list is never empty.
 */
public interface BarcodeReadListener {
    void onRead(List<Barcode> barcodes);
}
