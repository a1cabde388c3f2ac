package com.evdalin.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** Stream helpers and the two character sets that the protocol uses. */
public final class IOUtils {
    private IOUtils() {}

    public static final Charset latin1 = StandardCharsets.ISO_8859_1;
    public static final Charset utf8 = StandardCharsets.UTF_8;

    /**
     * Copies from in to out until length bytes have been copied or one of the stop bytes has been
     * copied (then true), or until timeoutMs has passed (then false, with what was read already in
     * out). A timeout of Long.MAX_VALUE blocks in read(); any other waits on available(), so that
     * streams without a read timeout of their own end in time. The end of the stream throws
     * EOFException.
     */
    public static boolean copyStream(InputStream in, OutputStream out, long timeoutMs, long length, byte[] stop) throws IOException {
        // Long.MAX_VALUE is kept as is so that adding the current time cannot overflow it. It also
        // selects the blocking mode.
        long deadline = timeoutMs == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMs;
        // With length 0 nothing is read and the result is true.
        for (long copied = 0; copied < length; copied++) {
            // Polls available() every 5 ms, so a read below never blocks past the deadline.
            while (deadline != Long.MAX_VALUE && in.available() <= 0) {
                if (System.currentTimeMillis() >= deadline)
                    return false;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that callers can still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while reading");
                }
            }
            int b = in.read();
            if (b < 0)
                throw new EOFException("End of stream after " + copied + " bytes");
            out.write(b);
            // The stop byte has already been written to out. An empty stop array means only length
            // or timeout ends the copy.
            for (byte s : stop)
                if ((byte) b == s)
                    return true;
        }
        return true;
    }

    /** Reads exactly n bytes, or throws EOFException. */
    public static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        for (int off = 0; off < n;) {
            // read may return fewer bytes than asked, so the loop goes on until n are filled. With
            // n 0 the result is an empty array.
            int r = in.read(buf, off, n - off);
            if (r < 0)
                throw new EOFException("End of stream after " + off + " of " + n + " bytes");
            off += r;
        }
        return buf;
    }

    /** Reads to the end of the stream. */
    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Ends when read returns -1 at the end of the stream.
        for (int r; (r = in.read(buf)) > 0;)
            out.write(buf, 0, r);
        return out.toByteArray();
    }

    /** Reads n bytes as UTF-8 where they are valid UTF-8, else as Latin-1. */
    public static String readLatin1OrUTF8(InputStream in, int n) throws IOException {
        byte[] b = readBytes(in, n);
        String s = decodeUTF8(b);
        // Latin-1 maps every byte to a character, so this fallback cannot fail.
        return s != null ? s : new String(b, latin1);
    }

    /**
     * Latin-1 where the text fits in it and the bytes can't be taken for UTF-8, else UTF-8, so
     * that readLatin1OrUTF8 gives back the same text.
     */
    public static byte[] writeLatin1OrUTF8(String s) {
        // Plain ASCII passes this test and stays single-byte, since its UTF-8 decoding is the same
        // text.
        if (latin1.newEncoder().canEncode(s)) {
            byte[] b = s.getBytes(latin1);
            String asUTF8 = decodeUTF8(b);
            // "é" as Latin-1 is 0xE9, which is not valid UTF-8, so it is kept. "Ã©" as Latin-1 is
            // C3 A9, which reads back as UTF-8 "é", so it is written as UTF-8 instead.
            if (asUTF8 == null || asUTF8.equals(s))
                return b;
        }
        return s.getBytes(utf8);
    }

    private static String decodeUTF8(byte[] b) {
        try {
            // REPORT makes bad input throw instead of being replaced with U+FFFD, so null reliably
            // means the bytes are not UTF-8.
            return utf8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }
}
