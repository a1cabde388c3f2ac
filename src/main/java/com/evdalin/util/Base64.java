package com.evdalin.util;

/**
 * Base64 as the till's code calls it: standard alphabet with padding, optionally broken into
 * 76-character lines.
 */
public final class Base64 {
    private Base64() {}

    /** Decodes Base64 text; line breaks and other characters outside the alphabet are skipped. */
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    public static String encodeToString(byte[] data, boolean lineSep) {
        return new String(encodeToByte(data, 0, data.length, lineSep), IOUtils.latin1);
    }

    public static byte[] encodeToByte(byte[] data, int off, int len, boolean lineSep) {
        // The JDK encoders take whole arrays, so the requested slice is copied out first.
        byte[] src = java.util.Arrays.copyOfRange(data, off, off + len);
        // The MIME encoder breaks lines every 76 characters with CRLF, and puts no separator after
        // the last line.
        return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(src);
    }
}
