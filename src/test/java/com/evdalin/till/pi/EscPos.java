package com.evdalin.till.pi;

import java.io.ByteArrayOutputStream;

/** Builds ESC/POS bytes for the tests from strings, characters and byte values. */
public class EscPos {
    /**
     * Strings go in as bytes of the platform charset. A Character or Integer adds only its low
     * eight bits, and any other type throws ClassCastException.
     */
    public static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts)
            if (p instanceof String) out.writeBytes(((String) p).getBytes());
            else if (p instanceof Character) out.write((Character) p);
            else if (p instanceof byte[]) out.writeBytes((byte[]) p);
            else out.write((Integer) p);
        return out.toByteArray();
    }
}
