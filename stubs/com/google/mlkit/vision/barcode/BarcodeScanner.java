/*
 * Stand-in for ML Kit's barcode scanning, which no registry serves: a scanner; it finds codes with ZXing.
 * Only the members that the till calls.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface BarcodeScanner extends java.io.Closeable {
    Task<List<Barcode>> process(InputImage image);

    /** This scanner holds nothing to release. */
    @Override
    default void close() {}
}
