/*
 * Turns the commands that ESCPOSPrinter parses into laid-out receipt lines and status replies.
 * Characters collect into Text runs on the current line. A line feed, a wrap past the print width,
 * an image or a cut ends the line: it is justified, its objects are put on one baseline, it goes
 * to addReceiptLine() and y moves down. A cut passes the receipt's total height to printReceipt()
 * and starts the next receipt at y 0. Status commands ask the subclass's getPrinterStatus() and
 * write reply bytes into a pipe that getInputStream() reads.
 */
package com.evdalin.till.pi;

import com.evdalin.util.IOUtils;
import com.evdalin.util.Pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An ESC/POS printer that lays the text and images of a receipt out in Lines, hands each finished
 * line to addReceiptLine() and, on a cut, the whole receipt to printReceipt(). Positions are in
 * dots from the top left of the receipt. Font A is 12 × 24 dots, font B 9 × 17, each scaled 1 to
 * 8 times. Status requests are answered on getInputStream().
 */
public abstract class TillPrinter extends ESCPOSPrinter {
    private static final Logger logger = LoggerFactory.getLogger(TillPrinter.class);

    public enum PrinterStatus { OUT_OF_PAPER, ALMOST_OUT_OF_PAPER, RECOVERABLE_ERROR, UNRECOVERABLE_ERROR, HIGH_TEMPERATURE, OFFLINE }

    public enum CutMode { FULL, PARTIAL }

    public enum TextAttribute { LIGATURE, BOLD, ITALICS, REVERSE, UNDERLINE }

    /** One printed line: what is on it, its top and its height. */
    public static class Line {
        /**
         * This is the same list that endLine() was filling. endLine() then starts a fresh list, so
         * the Line keeps this one to itself.
         */
        public final List<LineObject> objects;
        public final boolean upsideDown;
        public final int y;
        public final int height;

        Line(List<LineObject> objects, boolean upsideDown, int y, int height) {
            this.objects = objects;
            this.upsideDown = upsideDown;
            this.y = y;
            this.height = height;
        }
    }

    public static abstract class LineObject {
        public int x;
        public int y;

        public abstract int width();

        public abstract int height();

        /** From the top of the object to its y. */
        public abstract int base();
    }

    public static class TextProperties {
        /** 24 for font A, 17 for font B. */
        public final int fontHeight;
        /**
         * 12 for font A, 9 for font B. Together with charSpacing it gives a character's advance
         * before scaling.
         */
        public final int fontWidth;
        public final int scaleX, scaleY;
        public final EnumSet<TextAttribute> attributes;
        public final int charSpacing;

        TextProperties(ESCPOSPrinter.State s) {
            fontHeight = s.fontB ? 17 : 24;
            fontWidth = s.fontB ? 9 : 12;
            scaleX = s.scaleX;
            scaleY = s.scaleY;
            charSpacing = s.charSpacing;
            attributes = EnumSet.noneOf(TextAttribute.class);
            if (s.emphasized) attributes.add(TextAttribute.BOLD);
            if (s.underline) attributes.add(TextAttribute.UNDERLINE);
            if (s.reverse) attributes.add(TextAttribute.REVERSE);
        }

        /**
         * fontWidth is left out because fontHeight already tells font A (24) from font B (17). A
         * difference in any compared field makes ESCPOS_Char() start a new Text run.
         */
        boolean same(TextProperties o) {
            return fontHeight == o.fontHeight && scaleX == o.scaleX && scaleY == o.scaleY
                    && charSpacing == o.charSpacing && attributes.equals(o.attributes);
        }
    }

    /** A run of text in one style; y is its baseline. */
    public static class Text extends LineObject {
        public String text;
        public final TextProperties properties;

        Text(int x, TextProperties properties) {
            this.x = x;
            this.text = "";
            this.properties = properties;
        }

        /**
         * Each character advances (fontWidth + charSpacing) × scaleX. For example, 5 font A
         * characters at double width with no spacing take 5 × 12 × 2 = 120 dots.
         */
        @Override public int width() { return text.length() * (properties.fontWidth + properties.charSpacing) * properties.scaleX; }
        @Override public int height() { return properties.fontHeight * properties.scaleY; }
        /**
         * The baseline sits five sixths down, in integer steps: font A gives 24 × 5 / 6 = 20 and
         * font B gives 17 × 5 / 6 = 14, each then multiplied by scaleY.
         */
        @Override public int base() { return properties.fontHeight * 5 / 6 * properties.scaleY; }
    }

    /** An image; y is its bottom edge. */
    public static class Image extends LineObject {
        public final GrayscaleBitmap bitmap;

        Image(GrayscaleBitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override public int width() { return bitmap.width; }
        @Override public int height() { return bitmap.height; }
        /**
         * With a base equal to the height, endLine() sets y to the image's bottom edge.
         */
        @Override public int base() { return bitmap.height; }
    }

    /** Row by row, a byte a pixel: 255 is full ink, 0 is paper. */
    public static class GrayscaleBitmap implements Serializable {
        private static final long serialVersionUID = 5190386384712261470L;
        public final int width, height;
        public final byte[] pixels;

        public GrayscaleBitmap(int width, int height, byte[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }

        GrayscaleBitmap scale(int sx, int sy) {
            byte[] p = new byte[width * sx * height * sy];
            // This is nearest-neighbour scaling: target pixel i lies in row i / (width × sx) and
            // column i % (width × sx), and these are divided by sy and sx to find the source
            // pixel. For width 2 and sx 2, target i = 3 is row 0, column 3, which maps to source
            // column 1.
            for (int i = 0; i < p.length; i++)
                p[i] = pixels[(i / (width * sx) / sy) * width + (i % (width * sx)) / sx];
            return new GrayscaleBitmap(width * sx, height * sy, p);
        }
    }

    /** 1/6 inch, ESC 2's line spacing, in dots. */
    private static final int LINE_SPACING = 30;

    protected int defaultLineWidth;
    protected int defaultLineSpacing;
    protected final int charactersPerLine;
    protected final int widthMM;
    private final String manufacturer, model, version;

    /**
     * FS q stores images numbered from 1 to n. A later FS q with fewer images replaces only those
     * numbers, so higher numbers keep their older images.
     */
    private final Map<Integer, GrayscaleBitmap> nvBitmaps = new HashMap<>();
    /**
     * Status replies are written into this sink and read back through statusStream. close() closes
     * only the sink.
     */
    private final Pipe.Sink status = new Pipe.Sink();
    private final InputStream statusStream = new Pipe.Source(status);
    private boolean autoStatus;

    /**
     * These are the objects of the line being filled. run is the Text that new characters are
     * appended to while their style stays the same.
     */
    private List<LineObject> objects = new ArrayList<>();
    private Text run;
    private int x, y;

    /**
     * @param dotsPerLine the print width in dots, and the width of a receipt
     * @param charactersPerLine the characters of font A on a line; fewer narrow the print area
     */
    public TillPrinter(int dotsPerLine, int charactersPerLine, int widthMM, String manufacturer, String model, String version) throws IOException {
        // The ESC/POS state gets the same 30-dot default, so ESC 2 and ESC @ bring the line
        // spacing back to 30.
        super(LINE_SPACING);
        this.defaultLineWidth = dotsPerLine;
        this.defaultLineSpacing = LINE_SPACING;
        this.charactersPerLine = charactersPerLine;
        this.widthMM = widthMM;
        this.manufacturer = manufacturer;
        this.model = model;
        this.version = version;
    }

    private int printWidth() {
        // charactersPerLine can narrow the print area below the dot width. For example, 576 dots
        // with 42 characters gives min(576, 504) = 504.
        return Math.min(defaultLineWidth, charactersPerLine * 12);
    }

    /** The cursor, in dots from the left. */
    protected int getX() {
        return x;
    }

    /** The top of the line being filled, in dots from the top of the receipt. */
    protected int getY() {
        return y;
    }

    public InputStream getInputStream() {
        return statusStream;
    }

    @Override
    public void close() throws IOException {
        status.close();
    }

    protected abstract EnumSet<PrinterStatus> getPrinterStatus();

    protected abstract void addReceiptLine(Line line) throws IOException;

    /** Prints the receipt whose lines were added, height dots high. */
    protected abstract void printReceipt(CutMode cutMode, int height) throws IOException;

    protected abstract void openCashDrawer(int pin, int onTimeMs);

    protected void storeNVBitmap(int id, GrayscaleBitmap bitmap) throws IOException {
        nvBitmaps.put(id, bitmap);
    }

    /** The NV bitmap with this number, or null. */
    protected GrayscaleBitmap getNVBitmap(int id) throws IOException {
        return nvBitmaps.get(id);
    }

    @Override
    protected void ESCPOS_Char(ESCPOSPrinter.State s, int value) throws IOException {
        TextProperties p = new TextProperties(s);
        int w = (p.fontWidth + p.charSpacing) * p.scaleX;
        // This wraps before a character that would cross the print width. The x > 0 test places a
        // character wider than the whole area at the start of a line instead of ending an empty
        // line first.
        if (x + w > printWidth() && x > 0)
            endLine(s, s.lineSpacing);
        if (run == null || !run.properties.same(p)) {
            run = new Text(x, p);
            objects.add(run);
        }
        run.text += (char) value;
        x += w;
    }

    @Override
    protected void ESCPOS_LineFeed(ESCPOSPrinter.State s, int dots) throws IOException {
        endLine(s, dots);
    }

    /** Hands the line on, justified and with its objects on one baseline, and moves down. */
    private void endLine(ESCPOSPrinter.State s, int feed) throws IOException {
        int height = 0, base = 0;
        for (LineObject o : objects) {
            height = Math.max(height, o.height());
            base = Math.max(base, o.base());
        }
        if (!objects.isEmpty()) {
            // x is the line's right end. Centring a line that ends at 240 in a 504-dot area shifts
            // it by (504 − 240) / 2 = 132. A line wider than the area gets a negative shift, which
            // is clamped to 0.
            int shift = s.justification == 1 ? (printWidth() - x) / 2 : s.justification == 2 ? printWidth() - x : 0;
            for (LineObject o : objects) {
                o.x += Math.max(shift, 0);
                o.y = y + base;
            }
            addReceiptLine(new Line(objects, s.upsideDown, y, height));
        }
        // An empty line still feeds, so ESC J 60 with nothing on the line moves y by 60. A line
        // taller than the feed moves y by its height, for example 48 for double-height font A with
        // 30-dot spacing.
        y += Math.max(feed, height);
        x = 0;
        // A new list is needed rather than clear(), because the Line just handed on keeps the old
        // list.
        objects = new ArrayList<>();
        run = null;
    }

    @Override
    protected void ESCPOS_Image(ESCPOSPrinter.State s, int width, int height, byte[] pixels, int scaleX, int scaleY) throws IOException {
        printImage(s, new GrayscaleBitmap(width, height, pixels).scale(scaleX, scaleY));
    }

    private void printImage(ESCPOSPrinter.State s, GrayscaleBitmap bitmap) throws IOException {
        // An image takes a line to itself. Pending text is ended first, then x is set to the image
        // width so justification shifts the whole image. The feed of 0 moves y by exactly the
        // image height.
        if (!objects.isEmpty())
            endLine(s, s.lineSpacing);
        objects.add(new Image(bitmap));
        x = bitmap.width;
        endLine(s, 0);
    }

    @Override
    protected void ESCPOS_DefineNVImage(ESCPOSPrinter.State s, int n, int width, int height, byte[] pixels) throws IOException {
        storeNVBitmap(n, new GrayscaleBitmap(width, height, pixels));
    }

    @Override
    protected void ESCPOS_PrintNVImage(ESCPOSPrinter.State s, int n, int mode) throws IOException {
        GrayscaleBitmap bitmap = getNVBitmap(n);
        // An undefined number prints nothing. In the mode, bit 0 doubles the width and bit 1
        // doubles the height.
        if (bitmap == null)
            logger.warn("No NV bitmap {}", n);
        else
            printImage(s, bitmap.scale((mode & 1) + 1, (mode >> 1 & 1) + 1));
    }

    @Override
    protected void ESCPOS_CutPaper(ESCPOSPrinter.State s, boolean partial, int feed) throws IOException {
        if (!objects.isEmpty())
            endLine(s, 0);
        // The feed is added below the last line. For example, with y at 300 and a feed of 40,
        // printReceipt() gets 340. A cut with nothing printed and no feed calls nothing, and y
        // always restarts at 0.
        int height = y + feed;
        y = 0;
        if (height > 0)
            printReceipt(partial ? CutMode.PARTIAL : CutMode.FULL, height);
        if (autoStatus)
            sendAutoStatus();
    }

    @Override
    protected void ESCPOS_OpenCashDrawer(ESCPOSPrinter.State s, int pin, int onTime) {
        openCashDrawer(pin, onTime);
    }

    @Override
    protected void ESCPOS_RealtimeStatus(ESCPOSPrinter.State s, int n) throws IOException {
        EnumSet<PrinterStatus> st = getPrinterStatus();
        boolean paperEnd = st.contains(PrinterStatus.OUT_OF_PAPER), error = st.contains(PrinterStatus.RECOVERABLE_ERROR)
                || st.contains(PrinterStatus.UNRECOVERABLE_ERROR) || st.contains(PrinterStatus.HIGH_TEMPERATURE);
        // Bits 0x02 and 0x10 are set in every reply. For example, OUT_OF_PAPER asked with n = 2
        // gives 0x12 | 0x20 = 0x32. Any n other than 1 to 4 writes nothing.
        int b = 0x12;
        switch (n) {
        case 1:
            b |= paperEnd || error || st.contains(PrinterStatus.OFFLINE) ? 0x08 : 0;
            break;
        case 2:
            b |= (paperEnd ? 0x20 : 0) | (error ? 0x40 : 0);
            break;
        case 3:
            b |= errorBits(st);
            break;
        case 4:
            b |= (st.contains(PrinterStatus.ALMOST_OUT_OF_PAPER) ? 0x0C : 0) | (paperEnd ? 0x60 : 0);
            break;
        default:
            return;
        }
        status.write(b);
    }

    private static int errorBits(EnumSet<PrinterStatus> st) {
        return (st.contains(PrinterStatus.RECOVERABLE_ERROR) ? 0x08 : 0) | (st.contains(PrinterStatus.UNRECOVERABLE_ERROR) ? 0x20 : 0)
                | (st.contains(PrinterStatus.HIGH_TEMPERATURE) ? 0x40 : 0);
    }

    @Override
    protected void ESCPOS_AutoStatus(ESCPOSPrinter.State s, boolean enable) throws IOException {
        autoStatus = enable;
        if (enable)
            sendAutoStatus();
    }

    /** The four bytes of automatic status back. */
    private void sendAutoStatus() throws IOException {
        EnumSet<PrinterStatus> st = getPrinterStatus();
        // Offline means any status beyond ALMOST_OUT_OF_PAPER alone. For example, {OUT_OF_PAPER}
        // sends the bytes 0x18, 0x00, 0x0C, 0x0F.
        boolean offline = !st.isEmpty() && !st.equals(EnumSet.of(PrinterStatus.ALMOST_OUT_OF_PAPER));
        status.write(new byte[] { (byte) (0x10 | (offline ? 0x08 : 0)), (byte) errorBits(st),
                (byte) ((st.contains(PrinterStatus.ALMOST_OUT_OF_PAPER) ? 0x03 : 0) | (st.contains(PrinterStatus.OUT_OF_PAPER) ? 0x0C : 0)),
                0x0F });
    }

    @Override
    protected void ESCPOS_Transmit(ESCPOSPrinter.State s, int command, int n) throws IOException {
        if (command == 'r') {
            EnumSet<PrinterStatus> st = getPrinterStatus();
            // n is accepted both as a number and as an ASCII digit, so 49 is '1' and 50 is '2'.
            // Other values of n write nothing.
            if (n == 1 || n == 49)
                status.write((st.contains(PrinterStatus.ALMOST_OUT_OF_PAPER) ? 0x03 : 0) | (st.contains(PrinterStatus.OUT_OF_PAPER) ? 0x0C : 0));
            else if (n == 2 || n == 50)
                status.write(0);
            return;
        }
        // 65, 66 and 67 ('A', 'B', 'C') select the version, manufacturer and model. The reply is
        // "_", then the value, then a NUL byte, in Latin-1. Other values of n, or a null field,
        // write nothing.
        String id = n == 65 ? version : n == 66 ? manufacturer : n == 67 ? model : null;
        if (id != null)
            status.write(("_" + id + "\0").getBytes(IOUtils.latin1));
    }
}
