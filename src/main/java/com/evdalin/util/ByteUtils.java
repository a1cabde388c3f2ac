/*
 * Converts between byte arrays and upper-case hex, 32-bit integers in either byte order, and
 * packed BCD, where each byte holds two decimal digits. All methods are static and keep no state,
 * and each conversion has an inverse here: binToHex and hexToBin, intToBin and binToInt, longToBCD
 * and bcdToLong.
 */
package com.evdalin.util;

import java.io.ByteArrayOutputStream;

/** Conversions between byte arrays, hex text, integers and packed BCD. */
public final class ByteUtils {
    private ByteUtils() {}

    /**
     * Indexed by a 4-bit nibble from 0 to 15.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex, two digits a byte, no separator. */
    public static String binToHex(byte[] data) {
        StringBuilder b = new StringBuilder(data.length * 2);
        for (byte d : data)
            b.append(HEX[(d >> 4) & 15]).append(HEX[d & 15]);
        return b.toString();
    }

    /** Upper-case hex with the separator between bytes, e.g. "00:1A:2B". */
    public static String binToHex(byte[] data, char sep) {
        StringBuilder b = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            // The separator goes before every byte but the first, so an empty array gives "".
            if (i > 0) b.append(sep);
            b.append(HEX[(data[i] >> 4) & 15]).append(HEX[data[i] & 15]);
        }
        return b.toString();
    }

    /** Parses hex digits of either case; throws IllegalArgumentException on anything else. */
    public static byte[] hexToBin(String hex) {
        // An empty string passes and gives an empty array.
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit returns -1 for anything that is not a hex digit, and the next check
            // rejects that.
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("Not a hex string: " + hex);
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }

    /**
     * Builds the value by shifting left 8 bits a byte, so with more than 4 bytes the earliest are
     * shifted out. {0x01, 0x02} gives 258 big-endian and 513 little-endian, and an empty array
     * gives 0.
     */
    public static int binToInt(byte[] data, boolean bigEndian) {
        int v = 0;
        for (int i = 0; i < data.length; i++)
            v = v << 8 | (data[bigEndian ? i : data.length - 1 - i] & 0xFF);
        return v;
    }

    public static byte[] intToBin(int value, boolean bigEndian) {
        byte[] out = new byte[4];
        for (int i = 0; i < 4; i++)
            out[bigEndian ? 3 - i : i] = (byte) (value >>> (8 * i));
        return out;
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** Packed BCD, two digits a byte, right-aligned in nBytes bytes. */
    public static byte[] longToBCD(long value, int nBytes) {
        if (value < 0)
            throw new IllegalArgumentException("Negative BCD value " + value);
        byte[] out = new byte[nBytes];
        // Fills from the last byte backwards, with the units digit in the low nibble: 1234 in 3
        // bytes gives 0x34, then 0x12, then 0x00.
        for (int i = nBytes - 1; i >= 0; i--) {
            out[i] = (byte) ((value % 10) | ((value / 10) % 10) << 4);
            value /= 100;
        }
        // Digits left over did not fit: 12345 in 2 bytes leaves 1, so it throws.
        if (value != 0)
            throw new IllegalArgumentException("BCD value does not fit in " + nBytes + " bytes");
        return out;
    }

    public static long bcdToLong(byte[] bcd) {
        long v = 0;
        for (byte b : bcd) {
            int hi = (b >> 4) & 15, lo = b & 15;
            if (hi > 9 || lo > 9)
                throw new IllegalArgumentException("Invalid BCD byte " + binToHex(new byte[] { b }));
            // Reads big-endian digit pairs, so {0x12, 0x34} gives 1234.
            v = v * 100 + hi * 10 + lo;
        }
        return v;
    }
}
