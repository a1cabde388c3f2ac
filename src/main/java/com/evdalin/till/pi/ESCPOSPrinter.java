package com.evdalin.till.pi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads an ESC/POS byte stream, in whatever chunks it comes, and calls one ESCPOS_* method for
 * each command. The text settings that the commands make are kept in a State. Commands that
 * this printer does not carry out are skipped by their length, or byte by byte where it is not
 * known; none of them is an error.
 */
public abstract class ESCPOSPrinter extends OutputStream {
    private static final byte ESC = 0x1B, GS = 0x1D, FS = 0x1C, DLE = 0x10;
    private static final Charset PC437 = Charset.forName("IBM437"), WPC1252 = Charset.forName("windows-1252");

    /** The print settings that the commands have made. */
    public static class State {
        public boolean fontB;
        public boolean emphasized;
        public boolean underline;
        public boolean reverse;
        public boolean upsideDown;
        public int scaleX, scaleY;
        public int charSpacing;
        public int lineSpacing;
        /** 0 left, 1 centre, 2 right. */
        public int justification;
        public Charset codeTable;
        final int defaultLineSpacing;

        State(int defaultLineSpacing) {
            this.defaultLineSpacing = defaultLineSpacing;
            reset();
        }

        /** ESC @ */
        void reset() {
            fontB = emphasized = underline = reverse = upsideDown = false;
            scaleX = scaleY = 1;
            charSpacing = justification = 0;
            lineSpacing = defaultLineSpacing;
            codeTable = PC437;
        }
    }

    private final State state;
    private byte[] pending = new byte[0];

    protected ESCPOSPrinter(int defaultLineSpacing) {
        state = new State(defaultLineSpacing);
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        // The bytes of an unfinished command from the last write come first.
        byte[] data = new byte[pending.length + len];
        System.arraycopy(pending, 0, data, 0, pending.length);
        System.arraycopy(b, off, data, pending.length, len);
        int pos = 0;
        // Parsing stops at the first command that isn't all there yet (0); it and everything after
        // it wait for the next write.
        for (int used; pos < data.length && (used = command(data, pos)) > 0;)
            pos += used;
        pending = Arrays.copyOfRange(data, pos, data.length);
    }

    private static int u(byte[] d, int i) {
        return d[i] & 0xFF;
    }

    /** Runs the command at d[p]; returns the bytes it took, or 0 if it is not all there yet. */
    private int command(byte[] d, int p) throws IOException {
        int left = d.length - p;
        int c = u(d, p);
        if (c == 0x0A) {
            ESCPOS_LineFeed(state, state.lineSpacing);
            return 1;
        }
        // Both code tables are single-byte, so every byte from 0x20 up, 0x7F and above included,
        // is one character.
        if (c >= 0x20) {
            ESCPOS_Char(state, new String(d, p, 1, state.codeTable).charAt(0));
            return 1;
        }
        // Other control bytes below 0x20 take one byte each and are ignored.
        if (c != ESC && c != GS && c != FS && c != DLE)
            return 1; // CR, HT and other controls
        if (left < 2)
            return 0;
        int fn = u(d, p + 1);
        if (c == ESC) {
            switch (fn) {
            case '@':
                state.reset();
                return 2;
            case '2':
                state.lineSpacing = state.defaultLineSpacing;
                return 2;
            case '!': case 'E': case 'G': case '-': case 'M': case '{': case ' ': case '3': case 'a': case 'd': case 'J': case 't':
                if (left < 3) return 0;
                escWithParameter(fn, u(d, p + 2));
                return 3;
            case 'p':
                if (left < 5) return 0;
                // ESC p m t1 t2: the pin is bit 0 of m and the on time is t1 × 2 ms (t1 = 50 gives
                // 100 ms). t2 is skipped.
                ESCPOS_OpenCashDrawer(state, u(d, p + 2) & 1, u(d, p + 3) * 2);
                return 5;
            case '$': case '\\':
                // Two parameter bytes each; the position is not applied.
                return left < 4 ? 0 : 4;
            case 'c':
                return left < 4 ? 0 : 4;
            case '*':
                if (left < 5) return 0;
                // ESC * m nL nH: nL + 256 nH columns, one byte each in the 8-dot modes (m < 32)
                // and three in the 24-dot ones. For m = 33, nL = 64, nH = 1: 320 × 3 = 960 data
                // bytes, 965 in all.
                int k = (u(d, p + 3) + 256 * u(d, p + 4)) * (u(d, p + 2) < 32 ? 1 : 3);
                return left < 5 + k ? 0 : 5 + k;
            case 'D':
                // The list ends with a NUL, which is counted in the length. Until the NUL arrives
                // the command waits.
                for (int i = p + 2; i < d.length; i++)
                    if (d[i] == 0) return i - p + 1;
                return 0;
            default:
                return left < 3 ? 0 : 3; // ESC with one parameter, as most are
            }
        }
        if (c == GS) {
            switch (fn) {
            case '!':
                if (left < 3) return 0;
                // Bits 4–6 set the width and bits 0–2 the height, each plus 1, giving 1 to 8. 0x11
                // gives 2 × 2.
                state.scaleX = (u(d, p + 2) >> 4 & 7) + 1;
                state.scaleY = (u(d, p + 2) & 7) + 1;
                return 3;
            case 'B':
                if (left < 3) return 0;
                state.reverse = (u(d, p + 2) & 1) != 0;
                return 3;
            case 'V':
                if (left < 3) return 0;
                int m = u(d, p + 2);
                // 65 and 66 take a feed byte, and 66 is partial. Otherwise bit 0 picks partial, so
                // 0/'0' cut fully and 1/'1' partly.
                if (m == 65 || m == 66) {
                    if (left < 4) return 0;
                    ESCPOS_CutPaper(state, m == 66, u(d, p + 3));
                    return 4;
                }
                ESCPOS_CutPaper(state, (m & 1) != 0, 0);
                return 3;
            case 'v':
                if (left < 8) return 0;
                // GS v 0 m xL xH yL yH and xBytes × height data bytes. 48 bytes across and 100
                // rows gives 384 × 100 dots and 8 + 4800 bytes. Mode bit 0 doubles the width and
                // bit 1 the height.
                int xBytes = u(d, p + 4) + 256 * u(d, p + 5), height = u(d, p + 6) + 256 * u(d, p + 7);
                if (left < 8 + xBytes * height) return 0;
                int mode = u(d, p + 3);
                ESCPOS_Image(state, xBytes * 8, height, rasterPixels(d, p + 8, xBytes, height), (mode & 1) + 1, (mode >> 1 & 1) + 1);
                return 8 + xBytes * height;
            case 'a':
                if (left < 3) return 0;
                ESCPOS_AutoStatus(state, u(d, p + 2) != 0);
                return 3;
            case 'I': case 'r':
                if (left < 3) return 0;
                ESCPOS_Transmit(state, fn, u(d, p + 2));
                return 3;
            case '(':
                if (left < 5) return 0;
                // GS ( fn pL pH: the length counts the 5 header bytes plus pL + 256 pH.
                int n = 5 + u(d, p + 3) + 256 * u(d, p + 4);
                return left < n ? 0 : n;
            case '8':
                if (left < 7) return 0;
                // Four length bytes can exceed int, so the sum and the comparison stay in long. A
                // length past the buffered data waits for more.
                long n8 = 7L + u(d, p + 3) + 256L * u(d, p + 4) + 65536L * u(d, p + 5) + 16777216L * u(d, p + 6);
                return left < n8 ? 0 : (int) n8;
            case 'k':
                if (left < 3) return 0;
                // Below 32 the barcode data ends with a NUL; from 32 on, byte 3 holds its length.
                if (u(d, p + 2) < 32) {
                    for (int i = p + 3; i < d.length; i++)
                        if (d[i] == 0) return i - p + 1;
                    return 0;
                }
                return left < 4 || left < 4 + u(d, p + 3) ? 0 : 4 + u(d, p + 3);
            case 'L': case 'W': case 'P': case '$': case '\\':
                return left < 4 ? 0 : 4;
            default:
                return left < 3 ? 0 : 3;
            }
        }
        if (c == FS) {
            switch (fn) {
            case 'p':
                if (left < 4) return 0;
                ESCPOS_PrintNVImage(state, u(d, p + 2), u(d, p + 3));
                return 4;
            case 'q':
                return defineNVImages(d, p);
            case '(':
                if (left < 5) return 0;
                int n = 5 + u(d, p + 3) + 256 * u(d, p + 4);
                return left < n ? 0 : n;
            default:
                // Any other FS is taken to have no parameters.
                return 2; // FS & and FS . and other commands without parameters
            }
        }
        // DLE
        switch (fn) {
        case 0x04: // DLE EOT n
            if (left < 3) return 0;
            ESCPOS_RealtimeStatus(state, u(d, p + 2));
            return 3;
        case 0x05: // DLE ENQ n
            return left < 3 ? 0 : 3;
        case 0x14: // DLE DC4 fn ...
            if (left < 3) return 0;
            if (u(d, p + 2) == 1) {
                if (left < 5) return 0;
                // DLE DC4 1 m t: the pin is bit 0 of m and the on time is t × 100 ms (t = 2 gives
                // 200 ms).
                ESCPOS_OpenCashDrawer(state, u(d, p + 3) & 1, u(d, p + 4) * 100);
                return 5;
            }
            return left < 5 ? 0 : 5;
        default:
            // Only the DLE byte is taken, and the byte after it is read as a command of its own.
            return 1;
        }
    }

    private void escWithParameter(int fn, int n) throws IOException {
        switch (fn) {
        case '!':
            state.fontB = (n & 1) != 0;
            state.emphasized = (n & 8) != 0;
            // ESC ! can only set scale 1 or 2, and it replaces any scale set by GS !.
            state.scaleY = (n & 16) != 0 ? 2 : 1;
            state.scaleX = (n & 32) != 0 ? 2 : 1;
            state.underline = (n & 128) != 0;
            break;
        case 'E': case 'G':
            state.emphasized = (n & 1) != 0;
            break;
        case '-':
            // Takes a binary value or an ASCII digit: 1, 2, '1' and '2' turn underline on; 0 and
            // '0' turn it off.
            state.underline = (n & 3) != 0 && n != '0';
            break;
        case 'M':
            // 1 or '1' selects font B; anything else selects font A.
            state.fontB = n == 1 || n == '1';
            break;
        case '{':
            state.upsideDown = (n & 1) != 0;
            break;
        case ' ':
            state.charSpacing = n;
            break;
        case '3':
            state.lineSpacing = n;
            break;
        case 'a':
            // ASCII '0'–'2' map to 0–2, so both forms of ESC a give the same result.
            state.justification = n >= '0' ? n - '0' : n;
            break;
        case 'd':
            // n lines at the current spacing: n = 3 with 30-dot spacing feeds 90 dots.
            ESCPOS_LineFeed(state, n * state.lineSpacing);
            break;
        case 'J':
            ESCPOS_LineFeed(state, n);
            break;
        case 't':
            // Only table 16 selects windows-1252; every other number falls back to PC437.
            state.codeTable = n == 16 ? WPC1252 : PC437;
            break;
        }
    }

    /** GS v 0: rows of xBytes bytes, the high bit leftmost. 255 is ink, 0 is paper. */
    private static byte[] rasterPixels(byte[] d, int off, int xBytes, int height) {
        byte[] pixels = new byte[xBytes * 8 * height];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % (xBytes * 8), y = i / (xBytes * 8);
            // Rows come one after another, and bit 7 of each byte is the leftmost of its 8 pixels.
            if ((d[off + y * xBytes + x / 8] & (0x80 >> (x % 8))) != 0)
                pixels[i] = (byte) 255;
        }
        return pixels;
    }

    /** FS q n, then n images: xL xH yL yH and columns of (yL + 256 yH) bytes, the high bit on top. */
    private int defineNVImages(byte[] d, int p) throws IOException {
        if (d.length - p < 3) return 0;
        int count = u(d, p + 2), pos = p + 3;
        int[][] sizes = new int[count][];
        // First pass: make sure every image is fully buffered before any is defined. On a partial
        // buffer nothing is defined, and the whole command is parsed again on the next write.
        for (int i = 0; i < count; i++) {
            if (d.length - pos < 4) return 0;
            int xBytes = u(d, pos) + 256 * u(d, pos + 1), yBytes = u(d, pos + 2) + 256 * u(d, pos + 3);
            // Holds the data offset, the width in dots, and the bytes per column.
            sizes[i] = new int[] { pos + 4, xBytes * 8, yBytes };
            // xBytes × 8 columns of yBytes bytes each: xBytes = 2 and yBytes = 3 give 16 × 24 dots
            // in 48 bytes.
            pos += 4 + xBytes * 8 * yBytes;
            if (pos > d.length) return 0;
        }
        for (int i = 0; i < count; i++) {
            int off = sizes[i][0], width = sizes[i][1], yBytes = sizes[i][2], height = yBytes * 8;
            byte[] pixels = new byte[width * height];
            // The data runs column by column and is turned into row-major pixels here.
            for (int x = 0; x < width; x++)
                for (int y = 0; y < height; y++)
                    if ((d[off + x * yBytes + y / 8] & (0x80 >> (y % 8))) != 0)
                        pixels[y * width + x] = (byte) 255;
            ESCPOS_DefineNVImage(state, i + 1, width, height, pixels);
        }
        return pos - p;
    }

    /** A printable character, decoded with the selected code table. */
    protected abstract void ESCPOS_Char(State s, int value) throws IOException;

    /** LF, ESC d, ESC J: prints what the line holds and feeds the paper by this many dots. */
    protected abstract void ESCPOS_LineFeed(State s, int dots) throws IOException;

    /** GS v 0: a raster image, pixels a byte each, row by row. */
    protected abstract void ESCPOS_Image(State s, int width, int height, byte[] pixels, int scaleX, int scaleY) throws IOException;

    /** FS q: defines NV image n (from 1). */
    protected abstract void ESCPOS_DefineNVImage(State s, int n, int width, int height, byte[] pixels) throws IOException;

    /** FS p n m: prints NV image n; m sets double width (bit 0) and double height (bit 1). */
    protected abstract void ESCPOS_PrintNVImage(State s, int n, int mode) throws IOException;

    /** GS V: cuts, fully or partly, after feeding this many dots. */
    protected abstract void ESCPOS_CutPaper(State s, boolean partial, int feed) throws IOException;

    /** ESC p, DLE DC4 1: a pulse on drawer pin 2 (0) or 5 (1) for onTime ms. */
    protected abstract void ESCPOS_OpenCashDrawer(State s, int pin, int onTime) throws IOException;

    /** DLE EOT n: the status byte n asks for. */
    protected abstract void ESCPOS_RealtimeStatus(State s, int n) throws IOException;

    /** GS a n: automatic status back on or off. */
    protected abstract void ESCPOS_AutoStatus(State s, boolean enable) throws IOException;

    /** GS I n (printer ID) and GS r n (status). */
    protected abstract void ESCPOS_Transmit(State s, int command, int n) throws IOException;
}
