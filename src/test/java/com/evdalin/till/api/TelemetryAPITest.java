package com.evdalin.till.api;

import static org.junit.Assert.*;

import com.evdalin.till.console.TillConsole;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class TelemetryAPITest {

    @Test
    public void eventsReachTheSyslogCollectorAndVerboseLetsDebugThrough() throws Exception {
        List<String> received = new ArrayList<>();
        try (DatagramSocket collector = new DatagramSocket(53514, InetAddress.getByName("127.0.0.1"))) {
            // The 200 ms timeout lets the loop wake and see the socket closed. A timeout just
            // loops again, and any other exception, such as the one close causes in receive, ends
            // the thread.
            collector.setSoTimeout(200);
            Thread listener = new Thread(() -> {
                byte[] buffer = new byte[8192];
                while (!collector.isClosed())
                    try {
                        DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                        collector.receive(p);
                        synchronized (received) {
                            // The buffer is reused for each packet, so the text is copied out at
                            // once, taking only getLength bytes.
                            received.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                        }
                    } catch (SocketTimeoutException e) {
                        // again
                    } catch (Exception e) {
                        return;
                    }
            });
            listener.start();
            List<JSONObject> out = TillConsole.run(
                    "{\"host\":\"install\"}",
                    "{\"host\":\"device\",\"id\":\"till-0042\"}",
                    // The message ends in a logcat entry dated later in the year than today, as last
                    // December's entries are in January; it must not hold back the entries after it.
                    "{\"call\":\"TelemetryAPI.logEvent\",\"args\":[\"sale\",{\"title\":\"Sale\",\"message\":\"12.34\\n"
                            + new java.text.SimpleDateFormat("MM-dd").format(new java.util.Date(System.currentTimeMillis() + 86400000L))
                            + " 00:00:00.000 INFO Old - entry\"}]}",
                    "{\"host\":\"sleep\",\"ms\":2000}",
                    "{\"call\":\"TelemetryAPI.verboseLogging\",\"args\":[true]}",
                    "{\"call\":\"DBAPI.open\",\"args\":[]}",
                    "{\"host\":\"sleep\",\"ms\":2000}",
                    "{\"call\":\"TelemetryAPI.logEvent\",\"args\":[\"sale\",{\"message\":\"no title\"}]}");
            // Closing the socket before joining is what stops the listener.
            collector.close();
            listener.join();
            assertEquals(false, TillConsole.value(out.get(4)));
            assertEquals("JSONException", out.get(7).getJSONObject("result").getJSONObject("value").getString("cause"));
            synchronized (received) {
                String sale = received.stream().filter(l -> l.contains("Event sale Sale: 12.34")).findFirst().orElseThrow(() -> new AssertionError(received));
                // The sale line follows RFC 5424: priority 150 is facility local2 (18) times 8
                // plus informational (6). Then come version 1, a UTC timestamp, the device id
                // till-0042 as host name and Till/Android.TelemetryAPI as app name.
                assertTrue(sale, sale.matches("<150>1 \\d{4}-\\d\\d-\\d\\dT[0-9:.]+Z till-0042 Till/Android\\.TelemetryAPI .*"));
                // Priority 151 is the same facility at debug (7), which the DBAPI call produces
                // once verbose logging is on.
                assertTrue(received.toString(), received.stream().anyMatch(l -> l.startsWith("<151>1 ") && l.contains("Calling DBAPI.execute")));
            }
        }
    }
}
