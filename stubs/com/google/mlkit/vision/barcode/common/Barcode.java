/*
 * Stand-in for ML Kit's barcode scanning, which no registry serves: a code found in an image.
 * Only the members that the till calls.
 */
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    public static final int FORMAT_ALL_FORMATS = 0xFFFF;

    private final byte[] rawBytes;

    public Barcode(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    /** The bytes that the code holds. */
    public byte[] getRawBytes() {
        return rawBytes;
    }
}
