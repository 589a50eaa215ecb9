/*
 * Stand-in for ML Kit's InputImage (ML Kit isn't served): the grey levels of a camera frame.
 */
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {
    final byte[] grey;
    final int width, height;

    private InputImage(byte[] grey, int width, int height) {
        this.grey = grey;
        this.width = width;
        this.height = height;
    }

    /** Takes the Y plane; a rotation is not needed by the barcode reader. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int width = image.getWidth(), height = image.getHeight();
        byte[] grey = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                grey[y * width + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
        }
        return new InputImage(grey, width, height);
    }

    /** Stand-in plumbing for BarcodeScanner. */
    public byte[] getGrey() {
        return grey;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
