package com.evdalin.util;

/** String padding and joining. */
public final class StringUtils {
    private StringUtils() {}

    /** Pads s on the right with pad up to width characters; a longer s is returned as it is. */
    public static String leftAlign(String s, int width, char pad) {
        // A width of 0 or less returns s unchanged.
        StringBuilder b = new StringBuilder(s);
        while (b.length() < width)
            b.append(pad);
        return b.toString();
    }

    public static String join(Object[] items, String sep) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) b.append(sep);
            // A null item is appended as "null".
            b.append(items[i]);
        }
        return b.toString();
    }
}
