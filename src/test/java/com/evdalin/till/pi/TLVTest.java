/*
 * Checks the TLV codec in two ways. A nested message is encoded, decoded and compared field by
 * field, and the class's own main method runs in a child JVM to write tag definitions to a file
 * and to reject an unknown mode.
 */
package com.evdalin.till.pi;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class TLVTest {

    @Test
    public void nestedMessageRoundTripsAndTrailingByteIsRefused() throws Exception {
        // The tree holds a non-ASCII string, a number, a 300-byte blob and a nested container, so
        // one round trip covers each kind of value and nesting.
        TLV msg = new TLV(TLV.Tag.TILL_SERIAL_WRITE,
                new TLV(TLV.Tag.TILL_SERVICE_ID, "S0 – ÅÄÖ"),
                new TLV(TLV.Tag.TILL_SERIAL_RATE, 115200),
                new TLV(TLV.Tag.TILL_SERIAL_DATA, new byte[300]),
                new TLV(TLV.Tag.TILL_SERVICE, new TLV(TLV.Tag.TILL_SERVICE_NAME, "Printer")));
        byte[] bytes = msg.toBytes();
        TLV back = TLV.fromBytes(bytes);
        // Comparing toString of both trees works as a deep comparison, so a lost or reordered
        // child fails here before the typed getters are checked.
        assertEquals(msg.toString(), back.toString());
        assertEquals("S0 – ÅÄÖ", back.getString(TLV.Tag.TILL_SERVICE_ID, null));
        assertEquals(115200, back.getNum(TLV.Tag.TILL_SERIAL_RATE, 0));
        assertArrayEquals(new byte[300], back.getBin(TLV.Tag.TILL_SERIAL_DATA, null));
        assertEquals("Printer", back.get(TLV.Tag.TILL_SERVICE).getString(TLV.Tag.TILL_SERVICE_NAME, null));

        // One extra byte after a complete message must be refused, not ignored.
        byte[] trailing = Arrays.copyOf(bytes, bytes.length + 1);
        assertThrows(IllegalArgumentException.class, () -> TLV.fromBytes(trailing));
    }

    @Test
    public void toolWritesTagDefinitionsAndRefusesUnknownMode() throws Exception {
        File out = File.createTempFile("tags", ".h");
        assertEquals(0, runTool("enum", out));
        String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(text, text.contains("TILL_PING") && text.contains("= 0x7fa000"));
        assertEquals(10, runTool("bogus", out));
    }

    private static int runTool(String mode, File out) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), TLV.class.getName(), mode, out.getPath())
                .redirectErrorStream(true).start();
        // Reading all of the merged output before waitFor keeps the child from blocking on a full
        // pipe. The exit code is returned: 0 for the enum mode and 10 for the unknown one.
        p.getInputStream().readAllBytes();
        return p.waitFor();
    }
}
