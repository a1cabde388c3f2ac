/*
 * Stand-in for ML Kit's barcode scanning, which no registry serves: the scanner factory. The scanner hands the image's luminance to ZXing and gives each code found with the bytes it holds.
 * Only the members that the till calls.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        // The options are ignored and every format ZXing reads is sought, unlike ML Kit, which
        // seeks only those set.
        return image -> Task.of(() -> {
            List<Barcode> codes = new ArrayList<>();
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(image.getLuminance(),
                    image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false)));
            try {
                for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap))
                    codes.add(new Barcode(bytes(r)));
            } catch (NotFoundException e) {
                // No code in this image
            }
            return codes;
        });
    }

    /** The byte segments of a code that has them, else its text. */
    @SuppressWarnings("unchecked")
    private static byte[] bytes(Result r) {
        Object segments = r.getResultMetadata() == null ? null : r.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
        if (segments == null)
            return r.getText().getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] s : (List<byte[]>) segments)
            out.writeBytes(s);
        return out.toByteArray();
    }
}
