/*
 * Feeds ESC/POS byte streams into a test subclass of AndroidPrinter and checks the receipt bitmap
 * it renders at the cut. The subclass records the receipt height and the number of Image objects,
 * and dark() counts ink pixels in regions of the bitmap. Native graphics mode makes Robolectric
 * draw real pixels, which the counts depend on.
 */
package com.evdalin.android;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evdalin.till.pi.EscPos;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidPrinterTest {

    /**
     * Reports no printer status and ignores the cash drawer. It counts images line by line before
     * handing each line on, and in printReceipt keeps the height and renders the bitmap.
     */
    static class Printer extends AndroidPrinter {
        int height;
        int images;
        Bitmap receipt;

        Printer() throws IOException {
            super(384, 203, 32, null, false, false);
        }

        @Override protected EnumSet<PrinterStatus> getPrinterStatus() { return EnumSet.noneOf(PrinterStatus.class); }
        @Override protected void openCashDrawer(int pin, int onTimeMs) {}

        @Override
        protected void addReceiptLine(Line line) throws IOException {
            for (LineObject o : line.objects)
                if (o instanceof Image) images++;
            super.addReceiptLine(line);
        }

        @Override
        protected void printReceipt(CutMode cutMode, int height) {
            this.height = height;
            receipt = generateReceiptBitmap(height, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Counts pixels in [x0, x1) × [y0, y1) whose red channel is below 128, treated as ink.
     */
    static int dark(Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (Color.red(b.getPixel(x, y)) < 128) n++;
        return n;
    }

    @Test
    public void receiptIsDrawnWhereItsTextAndImageAre() throws Exception {
        Printer p = new Printer();
        // 2 bytes wide by 8 rows, with all bits set, makes a 16 × 8 block of ink.
        byte[] raster = new byte[2 * 8];
        java.util.Arrays.fill(raster, (byte) 0xFF);
        // ESC E turns bold on and off, GS ! 0x11 sets double width and height, GS B sets reverse
        // and ESC { sets upside-down. The GS v 0 header asks for 2 bytes by 8 rows, and its data
        // comes in the next write.
        p.write(EscPos.bytes("Plain\n", 0x1B, 'E', 1, "Bold\n", 0x1B, 'E', 0, 0x1D, '!', 0x11, "Big\n", 0x1D, '!', 0,
                0x1D, 'B', 1, "Reverse\n", 0x1D, 'B', 0, 0x1B, '{', 1, "Upside\n", 0x1B, '{', 0,
                0x1D, 'v', '0', 0, 2, 0, 8, 0));
        p.write(raster);
        // GS V is the cut that leads to printReceipt.
        p.write(EscPos.bytes(0x1D, 'V', 0));

        // Five text lines at 30 dots each, except 48 for double size, plus 8 image rows, so the
        // image starts at 168.
        assertEquals(30 + 30 + 48 + 30 + 30 + 8, p.height);
        Bitmap b = p.receipt;
        assertTrue("plain text", dark(b, 0, 0, 60, 30) > 20);
        assertEquals("right of the text", 0, dark(b, 200, 0, 384, 130));
        assertEquals("upside-down text is turned to the right", 0, dark(b, 0, 140, 200, 168));
        assertTrue("upside-down text", dark(b, 300, 138, 384, 168) > 20);
        assertTrue("double size is wider", dark(b, 40, 60, 72, 108) > 40);
        // More than half of the 84 × 20 region is ink.
        assertTrue("reverse is mostly ink", dark(b, 0, 108, 84, 128) > 84 * 20 / 2);
        assertEquals("image is all ink", 16 * 8, dark(b, 0, 168, 16, 176));
        assertEquals("beside the image", 0, dark(b, 16, 168, 384, 176));
    }

    @Test
    public void nvBitmapIsPrintedByNumberAndFoundAgainFromTheCache() throws Exception {
        File cache = Files.createTempDirectory("nv").toFile();
        Printer p = new Printer();
        p.enableNVBitmapCache(cache);
        // The FS q header defines one image, 1 × 8 dots wide and 1 × 8 high, so its data is 8
        // bytes.
        byte[] define = new byte[8 * 1];
        java.util.Arrays.fill(define, (byte) 0xFF);
        p.write(EscPos.bytes(0x1C, 'q', 1, 1, 0, 1, 0));
        p.write(define);
        // FS p 1 0 prints image 1, then the cut renders it.
        p.write(EscPos.bytes(0x1C, 'p', 1, 0, 0x1D, 'V', 0));
        assertEquals(1, p.images);
        assertEquals(8 * 8, dark(p.receipt, 0, 0, 8, 8));

        // This printer never defines image 1, so it can print it only from the cache directory the
        // first printer filled, and a height of 8 shows the image alone.
        Printer again = new Printer();
        again.enableNVBitmapCache(cache);
        again.write(EscPos.bytes(0x1C, 'p', 1, 0, 0x1D, 'V', 0));
        assertEquals(1, again.images);
        assertEquals(8, again.height);
    }
}
