package com.google.mlkit.vision.common;

import java.nio.ByteBuffer;

/**
 * Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common, not served here): holds one
 * camera frame (bytes, size, rotation to upright, format) for the barcode scanner stand-in.
 */
public class InputImage {

    /**
     * Same value as android.graphics.ImageFormat.NV21.
     */
    public static final int IMAGE_FORMAT_NV21 = 17;

    private final byte[] bytes;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(byte[] bytes, int width, int height, int rotationDegrees, int format) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    public static InputImage fromByteArray(byte[] byteArray, int width, int height, int rotationDegrees, int format) {
        return new InputImage(byteArray, width, height, rotationDegrees, format);
    }

    public ByteBuffer getByteBuffer() {
        return ByteBuffer.wrap(bytes);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getFormat() {
        return format;
    }
}
