package com.raldetia.standin.camera;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/**
 * Stand-in for the phone's back camera (android.hardware.Camera), a device that can't be had
 * here: a Robolectric camera shadow (register it with @Config(shadows = BarcodeCamera.class)) that
 * is held over a barcode and delivers NV21 preview frames of it, drawn with ZXing's writer from
 * the value it is given.
 */
@Implements(Camera.class)
public class BarcodeCamera extends ShadowCamera {

    /** The camera the app opened last. */
    private static Camera opened;

    /** Fits the phone with a back camera, its sensor turned 90 degrees from the upright screen. */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    /** Holds the opened camera over a barcode of this value: one preview frame of it goes to the app. */
    public static void show(String value) throws WriterException {
        Camera.Size size = opened.getParameters().getPreviewSize();
        ((ShadowCamera) Shadow.extract(opened)).invokePreviewCallback(frame(value, size.width, size.height));
    }

    /**
     * An NV21 frame of the sensor's size: upright, the barcode lies across the middle of a white
     * card; the sensor sees that picture turned back by 90 degrees.
     */
    private static byte[] frame(String value, int width, int height) throws WriterException {
        BitMatrix bars = new MultiFormatWriter().encode(value, format(value), height * 4 / 5, width / 4);
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 255);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        int left = (height - bars.getWidth()) / 2;
        int top = (width - bars.getHeight()) / 2;
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    // the upright point (ux, uy) is the sensor's (uy, height - 1 - ux)
                    nv21[(height - 1 - (left + x)) * width + top + y] = 0;
                }
            }
        }
        return nv21;
    }

    /** EAN-13 or EAN-8 for 13 or 8 digits, Code 128 for anything else. */
    private static BarcodeFormat format(String value) {
        if (value.matches("\\d{13}")) {
            return BarcodeFormat.EAN_13;
        }
        return value.matches("\\d{8}") ? BarcodeFormat.EAN_8 : BarcodeFormat.CODE_128;
    }
}
