package com.raldetia.mcaliper.vision;

import android.content.Context;
import android.util.Log;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

/**
 * Hands camera frames (NV21) to the ML Kit barcode scanner and reports every frame with barcodes
 * to the listener. A frame that arrives while the previous one is still scanned is dropped.
 */
public class BarcodeScannerProcessor {

    private static final String TAG = "BarcodeScannerProcessor";

    private final BarcodeScanner scanner;
    private final BarcodeReadListener listener;
    private boolean busy;
    private boolean stopped;

    public BarcodeScannerProcessor(Context context, BarcodeReadListener listener) {
        this.listener = listener;
        scanner = BarcodeScanning.getClient();
    }

    /**
     * Scans one NV21 frame. The bytes are copied, so the caller may reuse its buffer at once.
     * rotationDegrees turns the frame upright.
     */
    public void process(byte[] nv21, int width, int height, int rotationDegrees) {
        if (busy || stopped) {
            return;
        }
        busy = true;

        InputImage image = InputImage.fromByteArray(nv21.clone(), width, height, rotationDegrees,
                InputImage.IMAGE_FORMAT_NV21);
        scanner.process(image)
                .addOnSuccessListener(barcodes -> {
                    if (!stopped && !barcodes.isEmpty()) {
                        listener.onRead(barcodes);
                    }
                })
                .addOnFailureListener(e -> Log.e(TAG, "Barcode detection failed", e))
                .addOnCompleteListener(task -> busy = false);
    }

    /**
     * Ends scanning; results still on their way are dropped.
     */
    public void stop() {
        stopped = true;
        scanner.close();
    }
}
