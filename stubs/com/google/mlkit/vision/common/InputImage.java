/*
 * Stand-in for ML Kit, which no registry serves: an image to scan; it keeps the luminance of a camera frame.
 * Only the members that the till calls.
 */
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

public final class InputImage {
    final byte[] luminance;
    final int width, height, rotation;

    private InputImage(byte[] luminance, int width, int height, int rotation) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    /** From a YUV 420 frame: its Y plane, row by row. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane y = image.getPlanes()[0];
        ByteBuffer buffer = y.getBuffer();
        int w = image.getWidth(), h = image.getHeight();
        byte[] luminance = new byte[w * h];
        for (int row = 0; row < h; row++)
            for (int x = 0; x < w; x++)
                luminance[row * w + x] = buffer.get(row * y.getRowStride() + x * y.getPixelStride());
        // Rotation is stored but never applied here, unlike ML Kit, which scans the upright image.
        return new InputImage(luminance, w, h, rotationDegrees);
    }

    public byte[] getLuminance() {
        return luminance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
