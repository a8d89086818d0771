package com.raldetia.mcaliper.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.raldetia.mcaliper.vision.BarcodeScannerProcessor;

import java.io.IOException;
import java.util.List;

/**
 * Runs the back camera (android.hardware.Camera) and hands each NV21 preview frame to the barcode
 * processor. Opened from the main thread, so the frames arrive there too.
 */
public class CameraSource {

    private static final String TAG = "CameraSource";

    private static final int PREFERRED_PREVIEW_WIDTH = 640;
    private static final int PREFERRED_PREVIEW_HEIGHT = 480;

    private final Activity activity;
    private Camera camera;
    private BarcodeScannerProcessor frameProcessor;
    private int previewWidth;
    private int previewHeight;
    private int rotationDegrees;

    /**
     * The overlay is not drawn on by the barcode scan.
     */
    public CameraSource(Activity activity, GraphicOverlay graphicOverlay) {
        this.activity = activity;
    }

    /**
     * Replaces the frame processor; the old one is stopped.
     */
    public void setMachineLearningFrameProcessor(BarcodeScannerProcessor processor) {
        if (frameProcessor != null) {
            frameProcessor.stop();
        }
        frameProcessor = processor;
    }

    /**
     * Opens the back camera, shows its preview on the holder and starts the frame callbacks. Does
     * nothing if the camera is already running.
     */
    public void start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }

        int cameraId = findBackCameraId();
        if (cameraId < 0) {
            throw new IOException("No back-facing camera.");
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + cameraId + ".", e);
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);

            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            previewWidth = previewSize.width;
            previewHeight = previewSize.height;
            rotationDegrees = getRotationDegrees(cameraId);
            camera.setDisplayOrientation(rotationDegrees);

            camera.setPreviewDisplay(holder);
            // NV21 has 12 bits per pixel.
            camera.addCallbackBuffer(new byte[previewWidth * previewHeight * 3 / 2]);
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera frameCamera) {
                    if (frameProcessor != null) {
                        frameProcessor.process(data, previewWidth, previewHeight, rotationDegrees);
                    }
                    // The processor copies the frame, so the buffer goes straight back to the camera.
                    frameCamera.addCallbackBuffer(data);
                }
            });
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            camera.release();
            camera = null;
            throw e;
        }
    }

    /**
     * Stops the preview and closes the camera; start opens it again.
     */
    public void stop() {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                Log.e(TAG, "Could not stop the preview.", e);
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * Closes the camera and stops the frame processor.
     */
    public void release() {
        stop();
        if (frameProcessor != null) {
            frameProcessor.stop();
            frameProcessor = null;
        }
    }

    private static int findBackCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The supported size closest to 640x480, or null when the camera lists none.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int diff = Math.abs(size.width - PREFERRED_PREVIEW_WIDTH) + Math.abs(size.height - PREFERRED_PREVIEW_HEIGHT);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /**
     * Degrees the back camera's frames are turned from the display's upright.
     */
    private int getRotationDegrees(int cameraId) {
        int displayDegrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                displayDegrees = 90;
                break;
            case Surface.ROTATION_180:
                displayDegrees = 180;
                break;
            case Surface.ROTATION_270:
                displayDegrees = 270;
                break;
            default:
                displayDegrees = 0;
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return (info.orientation - displayDegrees + 360) % 360;
    }
}
