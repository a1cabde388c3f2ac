package com.evdalin.android.pi;

import static com.evdalin.till.console.Ecr.call;
import static org.junit.Assert.*;

import com.evdalin.till.console.TillConsole;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** USB devices on the till, from the console, through the USB virtual device. */
public class USBDevicesTest {
    static final String USB = "till-0042/USB";
    static final String SCANNER = "058C0902A1018502098E150026FF00750895088102C0";

    static TillConsole till(String... attach) throws Exception {
        String[] lines = new String[attach.length];
        for (int i = 0; i < attach.length; i++)
            lines[i] = "{\"host\":\"usb-attach\"," + attach[i] + "}";
        TillConsole console = TillConsole.withCommServer(lines);
        assertEquals(USB, console.value(call("connectDevice", USB, false, USB, JSONObject.NULL)));
        return console;
    }

    static JSONObject command(TillConsole console, String command, JSONObject params) throws Exception {
        JSONArray answer = (JSONArray) console.value(call("executeCommand", USB, command, params, 30000));
        assertEquals(answer.toString(), "ack", answer.getString(0));
        return answer.getJSONObject(1);
    }

    static JSONArray services(TillConsole console) throws Exception {
        Object services = command(console, "enum-services", new JSONObject()).opt("service");
        return services == null ? new JSONArray() : services instanceof JSONArray ? (JSONArray) services : new JSONArray().put(services);
    }

    @Test
    public void serialAdapterOpensWritesReadsAndCloses() throws Exception {
        try (TillConsole console = till("\"name\":\"/dev/bus/usb/001/002\",\"kind\":\"serial\",\"vendor\":1027,\"product\":24577,\"serial\":\"FT01\"")) {
            JSONObject port = services(console).getJSONObject(0);
            assertEquals("serial", port.getString("service-type"));
            String id = port.getString("service-id");
            command(console, "serial-open", new JSONObject().put("service-id", id).put("serial-rate", 19200));
            command(console, "serial-write", new JSONObject().put("service-id", id).put("serial-data", "PING\r"));
            assertEquals("PING\r", console.send("{\"host\":\"usb-received\",\"name\":\"/dev/bus/usb/001/002\"}").getString("result"));
            console.send("{\"host\":\"usb-send\",\"name\":\"/dev/bus/usb/001/002\",\"data\":\"PONG\\r\"}");
            JSONObject read = command(console, "serial-read", new JSONObject().put("service-id", id).put("serial-length", 5).put("serial-timeout", 5000));
            assertEquals("PONG\r", read.getString("serial-data"));
            command(console, "serial-close", new JSONObject().put("service-id", id));
        }
    }

    @Test
    public void printerGetsTheEscPosBytesOnItsBulkOutEndpoint() throws Exception {
        try (TillConsole console = till("\"name\":\"/dev/bus/usb/001/003\",\"kind\":\"printer\",\"vendor\":1208,\"product\":514")) {
            JSONObject printer = services(console).getJSONObject(0);
            assertEquals("printer", printer.getString("service-hint"));
            String id = printer.getString("service-id");
            command(console, "serial-open", new JSONObject().put("service-id", id));
            command(console, "serial-write", new JSONObject().put("service-id", id).put("serial-data", "\u001b@Total 13.34\n\u001dV\u0000"));
            assertEquals("\u001b@Total 13.34\n\u001dV\u0000", console.send("{\"host\":\"usb-received\",\"name\":\"/dev/bus/usb/001/003\"}").getString("result"));
        }
    }

    @Test
    public void scannerReportsArriveOnlyWhileActivated() throws Exception {
        try (TillConsole console = till("\"name\":\"/dev/bus/usb/001/004\",\"kind\":\"hid\",\"vendor\":1234,\"product\":5678,\"descriptor\":\"" + SCANNER + "\"")) {
            JSONObject scanner = services(console).getJSONObject(0);
            assertEquals("scanner", scanner.getString("service-hint"));
            String id = scanner.getString("service-id");
            command(console, "prop-set", new JSONObject().put("service-id", id).put("hid-activated", 1));
            console.send("{\"host\":\"usb-send\",\"name\":\"/dev/bus/usb/001/004\",\"hex\":\"023132333400000000\"}");
            JSONArray events = (JSONArray) console.value(call("pollRequest", USB, 5000));
            assertEquals("hid-events", events.getString(0));
            JSONArray scan = events.getJSONObject(1).getJSONArray("hid-event");
            assertEquals(8, scan.length());
            assertEquals(0x8C, scan.getJSONObject(0).getInt("hid-type"));
            assertEquals('1', scan.getJSONObject(0).getInt("hid-value"));
            assertEquals('4', scan.getJSONObject(3).getInt("hid-value"));
            command(console, "prop-set", new JSONObject().put("service-id", id).put("hid-activated", 0));
            console.send("{\"host\":\"usb-send\",\"name\":\"/dev/bus/usb/001/004\",\"hex\":\"023536373800000000\"}");
            assertEquals(JSONObject.NULL, console.value(call("pollRequest", USB, 1000)));
        }
    }

    @Test
    public void detachedOrRefusedDevicesGiveNoService() throws Exception {
        try (TillConsole console = till("\"name\":\"/dev/bus/usb/001/002\",\"kind\":\"cdc\",\"vendor\":4660,\"product\":22136",
                "\"name\":\"/dev/bus/usb/001/005\",\"kind\":\"cdc\",\"vendor\":4660,\"product\":22137,\"permission\":false,\"grant\":false")) {
            JSONArray services = services(console);
            assertEquals(services.toString(), 1, services.length());
            assertTrue(services.getJSONObject(0).getString("service-id").startsWith("4660:22136:"));
            console.send("{\"host\":\"usb-detach\",\"name\":\"/dev/bus/usb/001/002\"}");
            assertEquals(0, services(console).length());
        }
    }
}
