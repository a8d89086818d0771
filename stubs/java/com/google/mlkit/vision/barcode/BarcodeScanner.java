package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ML Kit's BarcodeScanner (com.google.mlkit:barcode-scanning, not served here): the
 * decoding is handed on to ZXing (PlanarYUVLuminanceSource + HybridBinarizer + MultiFormatReader).
 * Reads barcodes from NV21 images. The task it returns is already complete: it holds the one
 * barcode found, or an empty list.
 */
public class BarcodeScanner {

    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    BarcodeScanner() {
    }

    /**
     * Decodes the image's luminance (the NV21 Y plane), turned upright first and then as it
     * came.
     */
    public Task<List<Barcode>> process(InputImage image) {
        byte[] nv21 = image.getByteBuffer().array();
        int width = image.getWidth();
        int height = image.getHeight();

        Result result = null;
        if (image.getRotationDegrees() % 180 != 0) {
            result = decode(rotate(nv21, width, height), height, width);
        }
        if (result == null) {
            result = decode(nv21, width, height);
        }

        List<Barcode> barcodes = new ArrayList<>();
        if (result != null) {
            barcodes.add(new Barcode(result.getText()));
        }
        return Tasks.forResult(barcodes);
    }

    public void close() {
    }

    private static Result decode(byte[] luminance, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS);
        } catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * The Y plane turned 90 degrees clockwise; the result is height wide and width high.
     */
    private static byte[] rotate(byte[] nv21, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + (height - 1 - y)] = nv21[y * width + x];
            }
        }
        return rotated;
    }
}
