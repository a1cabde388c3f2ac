/*
 * Draws a QR code and an EAN-13 bar code into grey-scale frames with ZXing's writer and feeds them
 * to the processor. Decoded entries arrive through the callback given to setup and are queued, so
 * the test can wait for each one with a timeout.
 */
package com.solralio.payment_sdk.scanner.barcode.zxing;

import static org.junit.Assert.*;

import android.util.Size;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.solralio.payment_sdk.ScannerBarcodeFormatEnum;
import com.solralio.payment_sdk.scanner.QueueEntry;
import com.solralio.payment_sdk.scanner.SetupBarcodeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class ZxingBarcodeProcessorTest {
    private static final int WIDTH = 320, HEIGHT = 240;

    /** A white grey-scale frame with the code drawn black in its middle, turned a quarter if asked. */
    private static byte[] frame(BarcodeFormat format, String text, int codeWidth, int codeHeight, boolean turned) throws Exception {
        BitMatrix code = new MultiFormatWriter().encode(text, format, codeWidth, codeHeight);
        // One byte of luminance per pixel: 0xff is white and 0 is black.
        byte[] frame = new byte[WIDTH * HEIGHT];
        java.util.Arrays.fill(frame, (byte) 0xff);
        // Turning swaps the sizes, and frame pixel (x, y) takes the code's module (y, x). For
        // example, the 200 by 60 EAN code becomes 60 wide and 200 high, placed at offset (130,
        // 20). The code must fit inside the 320 by 240 frame, or the index goes out of range.
        int w = turned ? code.getHeight() : code.getWidth(), h = turned ? code.getWidth() : code.getHeight();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (turned ? code.get(y, x) : code.get(x, y))
                    frame[(y + (HEIGHT - h) / 2) * WIDTH + x + (WIDTH - w) / 2] = 0;
        return frame;
    }

    @Test
    public void framesAreDecodedUprightAndTurnedAQuarter() throws Exception {
        BlockingQueue<QueueEntry> codes = new LinkedBlockingQueue<>();
        ZxingBarcodeProcessor processor = new ZxingBarcodeProcessor();
        // The callback is a Kotlin function, hence the Unit.INSTANCE it returns.
        processor.setup(new SetupBarcodeData(new Size(WIDTH, HEIGHT), null, entry -> {
            codes.add(entry);
            return Unit.INSTANCE;
        }));
        try {
            CountDownLatch done = new CountDownLatch(1);
            processor.onProcess(frame(BarcodeFormat.QR_CODE, "TILL-42", 120, 120, false), WIDTH, HEIGHT, () -> {
                done.countDown();
                return Unit.INSTANCE;
            });
            QueueEntry qr = codes.poll(20, TimeUnit.SECONDS);
            assertNotNull(qr);
            assertEquals("TILL-42", qr.getText());
            assertEquals(ScannerBarcodeFormatEnum.QR_CODE, qr.getFormat());
            // The done callback comes apart from the decoded entry, so it is awaited as well.
            assertTrue("every decoder reports the frame done", done.await(20, TimeUnit.SECONDS));

            // A bar code standing on its side is read only by the decoders of the quarter turn.
            processor.onProcess(frame(BarcodeFormat.EAN_13, "5901234123457", 200, 60, true), WIDTH, HEIGHT, () -> Unit.INSTANCE);
            QueueEntry ean = codes.poll(20, TimeUnit.SECONDS);
            assertNotNull(ean);
            assertEquals("5901234123457", ean.getText());
            assertEquals(ScannerBarcodeFormatEnum.EAN_13, ean.getFormat());
        } finally {
            // Shutting down in finally stops the processor even when an assertion fails.
            processor.onShutdown();
        }
    }
}
