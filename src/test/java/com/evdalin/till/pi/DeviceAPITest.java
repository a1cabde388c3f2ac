/*
 * Drives DeviceAPI through TillConsole with JSON calls built by Ecr.call, checking the JSON form
 * of replies and errors. A CommClient for TestDevice "dev-1", with TLS keys, is started once for
 * the class. Each test opens and closes its own console with a CommServer. Errors come back as a
 * result value carrying a cause, which error extracts. Other tests bring their own peers: a raw
 * UDPHandler, a ServerSocket standing in for a TCP/IP printer, a UDP responder plus a port 9100
 * listener for LAN discovery, a Bluetooth bond announced by a host command, and CommPeer for
 * connectAsClient.
 */
package com.evdalin.till.pi;

import static com.evdalin.till.console.Ecr.call;
import static org.junit.Assert.*;

import com.evdalin.till.console.TillConsole;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** DeviceAPI from the console, with the test's own protocol peers in its network namespace. */
public class DeviceAPITest {
    static ExecutorService pool = Executors.newCachedThreadPool();
    static TestDevice remote = new TestDevice("dev-1");
    static CommClient client;

    @BeforeClass
    public static void remoteDevice() throws Exception {
        TestDevice.lan();
        client = new CommClient(pool, remote, null);
        // Keys are loaded before start, so the secure connect in the connectAsClient test can
        // succeed.
        client.loadSSLKeys(new FileInputStream("src/test/resources/tls/device.p12"), "secret".toCharArray());
        client.start();
    }

    /**
     * A failed call returns its error under result.value instead of as a value, and that object
     * carries a cause plus, for some errors, data.
     */
    static JSONObject error(TillConsole console, String line) throws Exception {
        return console.send(line).getJSONObject("result").getJSONObject("value");
    }

    @Test
    public void pingFindsTheRemoteDeviceAndTheVirtualOnes() throws Exception {
        try (TillConsole console = TillConsole.withCommServer()) {
            console.value(call("startCommServer"));
            // The ping must reach both the remote device and the virtual ones. The virtual device
            // ID is matched in its escaped form, as it appears in the JSON text.
            JSONArray found = (JSONArray) console.value(call("broadcastCommand", "ping", new JSONObject(), 1000));
            String all = found.toString();
            assertTrue(all, all.contains("\"device-id\":\"dev-1\""));
            assertTrue(all, all.contains("\"device-id\":\"till-0042\\/USB\"") && all.contains("\"device-type\":\"bluetooth\""));
        }
    }

    @Test
    public void connectedDeviceServesItsPortAndRequestsAndRefusalsAreErrors() throws Exception {
        try (TillConsole console = TillConsole.withCommServer()) {
            // For a remote device connectDevice returns a cookie string, and every later call
            // names the link by it.
            String cookie = (String) console.value(call("connectDevice", "127.0.0.1", false, "dev-1", JSONObject.NULL));
            JSONArray services = (JSONArray) console.value(call("executeCommand", cookie, "enum-services", new JSONObject(), 5000));
            // The enum-services reply is an array, and its element 1 holds a service array with
            // two entries.
            assertEquals(2, services.getJSONObject(1).getJSONArray("service").length());
            JSONObject port = new JSONObject().put("service-id", "S0");
            console.value(call("executeCommand", cookie, "serial-open", port, 5000));
            // Each request object is rebuilt from port.toString(), so put adds fields to a copy
            // and port keeps only the service-id.
            console.value(call("executeCommand", cookie, "serial-write", new JSONObject(port.toString()).put("serial-data", "hello"), 5000));
            JSONArray read = (JSONArray) console.value(call("executeCommand", cookie, "serial-read",
                    new JSONObject(port.toString()).put("serial-length", 5).put("serial-timeout", 2000), 5000));
            assertEquals("hello", read.getJSONObject(1).getString("serial-data"));

            Future<TLV> answer = pool.submit(() -> remote.executeCommand(new TLV(TLV.Tag.TILL_PRINT, new TLV(TLV.Tag.TILL_PRINT_DATA, "x")), 5000));
            // The polled request is an array: element 0 is the request name and element 2 its id.
            // finishRequest with true and an object sends that object back, so the device's
            // blocked executeCommand gets print-data "done".
            JSONArray request = (JSONArray) console.value(call("pollRequest", cookie, 5000));
            assertEquals("print", request.getString(0));
            console.value(call("finishRequest", cookie, request.getInt(2), true, new JSONObject().put("print-data", "done")));
            assertEquals("done", answer.get().getString(TLV.Tag.TILL_PRINT_DATA, null));

            // Connecting again to a linked device fails with cause connect, and the device's
            // refusal text is kept under data.
            JSONObject refused = error(console, call("connectDevice", "127.0.0.1", false, "dev-1", JSONObject.NULL));
            assertEquals("connect", refused.getString("cause"));
            assertEquals("Already connected", refused.getJSONObject("data").getString("error-message"));
            console.value(call("disconnectDevice", cookie));
            assertEquals("timeout", error(console, call("connectDevice", "127.0.0.2", false, "dev-9", JSONObject.NULL)).getString("cause"));
            assertEquals("unknown-client", error(console, call("executeCommand", cookie, "enum-services", new JSONObject(), 5000)).getString("cause"));
            assertEquals("unknown-comm-handler", error(console, call("enableOptionalCommandHandler", "nope")).getString("cause"));
        }
    }

    @Test
    public void secureConnectWithTheKeysAndConnectAsClientWithASharedSecret() throws Exception {
        Process peer = CommTest.startPeer("till-0042");
        try (TillConsole console = TillConsole.withCommServer()) {
            // The ECR keys are passed as the base64 of the PKCS#12 file, with its password.
            String keys = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/test/resources/tls/ecr.p12")));
            assertEquals(true, console.value(call("setB64EncodedSSLKeys", keys, "secret")));
            String cookie = (String) console.value(call("connectDevice", "127.0.0.1", true, "dev-1", JSONObject.NULL));
            assertEquals("ack", ((JSONArray) console.value(call("executeCommand", cookie, "enum-services", new JSONObject(), 5000))).getString(0));
            console.value(call("disconnectDevice", cookie));

            // Loops until a UDP request named connect arrives, skipping any other value, including
            // a poll that returns no array.
            Object connect;
            do
                connect = console.value(call("pollUDPRequest", 20000));
            while (!(connect instanceof JSONArray) || !((JSONArray) connect).getString(0).equals("connect"));
            JSONArray request = (JSONArray) connect;
            // Element 1 holds the request's fields, including the peer's cookie. Elements 2 to 4
            // identify the sender and the request, and are passed back unchanged to
            // finishUDPRequest to answer the peer.
            String peerCookie = request.getJSONObject(1).getString("cookie");
            // The shared secret goes over the JSON interface as base64.
            String secret = Base64.getEncoder().encodeToString("s3cret".getBytes());
            assertEquals(peerCookie, console.value(call("connectAsClient", "10.78.0.2", false, peerCookie, "peer-1", secret)));
            console.value(call("finishUDPRequest", request.getString(2), request.getInt(3), request.getInt(4), true, new JSONObject()));
            JSONArray pong = (JSONArray) console.value(call("executeCommand", peerCookie, "ping", new JSONObject(), 5000));
            assertEquals("peer-1", pong.getJSONObject(1).getString("device-id"));
        } finally {
            peer.destroyForcibly();
            new ProcessBuilder("ip", "link", "del", "p0").start().waitFor();
        }
    }

    @Test
    public void udpRequestToTheServerIsPolledAndAnswered() throws Exception {
        try (TillConsole console = TillConsole.withCommServer()) {
            // A raw UDPHandler on port 53290 plays a device that sends a ping with device-id dev-7
            // to the server port. Its reply is awaited on the pool while the console polls.
            Comm.UDPHandler device = new Comm.UDPHandler(InetAddress.getByName("127.0.0.1"), 53290) {
                @Override protected void handleRequest(int id, Comm.UDPMessage message) {}
            };
            device.run(pool);
            Future<TLV> reply = pool.submit(() -> device.sendUDPMessage(new TLV(TLV.Tag.TILL_PING, new TLV(TLV.Tag.TILL_DEVICE_ID, "dev-7")),
                    InetAddress.getByName("127.0.0.1"), Comm.SERVER_PORT, 10000));
            JSONArray request;
            do
                request = (JSONArray) console.value(call("pollUDPRequest", 5000));
            while (!"dev-7".equals(request.getJSONObject(1).optString("device-id")));
            // Element 3 is the sender's UDP port, the one the handler was bound to.
            assertEquals(53290, request.getInt(3));
            // The reply object becomes the UDP answer, so the waiting handler sees device-id
            // till-0042.
            console.value(call("finishUDPRequest", request.getString(2), request.getInt(3), request.getInt(4), true,
                    new JSONObject().put("device-id", "till-0042")));
            assertEquals("till-0042", reply.get().getString(TLV.Tag.TILL_DEVICE_ID, null));
            device.close();
        }
    }

    @Test
    public void tcpIpSerialPortAsAVirtualDevice() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")); TillConsole console = TillConsole.withCommServer()) {
            int port = printer.getLocalPort();
            JSONObject ping = (JSONObject) console.value(call("registerVirtualDevice", "127.0.0.1", port, "Kitchen printer", "printer", "printer", "kp1", "serial"));
            assertEquals("kp1", ping.getJSONObject("device").getString("device-id"));
            assertEquals("Kitchen printer", ((JSONObject) console.value(call("getVirtualDevices"))).getJSONObject("127.0.0.1").getJSONObject("device").getString("device-name"));
            assertEquals("127.0.0.1", console.value(call("connectDevice", "127.0.0.1", false, "kp1", JSONObject.NULL)));
            JSONObject kp1 = new JSONObject().put("service-id", "kp1");
            console.value(call("executeCommand", "127.0.0.1", "serial-open", kp1, 5000));
            // The printer socket is accepted only after serial-open, and the bytes written must
            // arrive on it unchanged.
            try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                console.value(call("executeCommand", "127.0.0.1", "serial-write", new JSONObject(kp1.toString()).put("serial-data", "Table 4\n"), 5000));
                assertEquals("Table 4\n", new String(in.readNBytes(8)));
            }
            // Registering the same address again fails with IllegalArgumentException, and so does
            // registering a new address with the type fridge.
            assertEquals("IllegalArgumentException", error(console, call("registerVirtualDevice", "127.0.0.1", port, "Again", "printer", "printer", "kp2", "serial")).getString("cause"));
            assertEquals("IllegalArgumentException", error(console, call("registerVirtualDevice", "127.0.0.3", port, "Odd", "printer", "printer", "kp3", "fridge")).getString("cause"));
            console.value(call("unregisterVirtualDevice", "127.0.0.1"));
            assertFalse(((JSONObject) console.value(call("getVirtualDevices"))).has("127.0.0.1"));

            // A port that fails to connect stays closed.
            int closed;
            // The port is bound and released at once, so nothing listens on it when the device
            // opens it.
            try (ServerSocket gone = new ServerSocket(0)) {
                closed = gone.getLocalPort();
            }
            console.value(call("registerVirtualDevice", "127.0.0.2", closed, "Bar printer", "printer", "printer", "kp0", "serial"));
            console.value(call("connectDevice", "127.0.0.2", false, "kp0", JSONObject.NULL));
            JSONObject kp0 = new JSONObject().put("service-id", "kp0");
            // Serial failures come back inside the command's reply rather than as a console error.
            // The refused open leaves the port closed, so the write reports it as not open.
            String refused = console.value(call("executeCommand", "127.0.0.2", "serial-open", kp0, 5000)).toString();
            assertTrue(refused, refused.contains("Connection refused"));
            String write = console.value(call("executeCommand", "127.0.0.2", "serial-write", new JSONObject(kp0.toString()).put("serial-data", "x"), 5000)).toString();
            assertTrue(write, write.contains("Serial port kp0 not open"));
        }
    }

    @Test
    public void lanPrinterIsDiscoveredAndPrintsOnPort9100() throws Exception {
        // The discovery answer is a 95-byte packet with fields at fixed offsets. The test expects
        // the 16-byte field at offset 19, "CT-S310II" padded with spaces, to come back as device
        // name "Citizen CT-S310II".
        byte[] answer = new byte[95];
        System.arraycopy("THIS IS KC300".getBytes(), 0, answer, 0, 13);
        System.arraycopy(new byte[] { 0, 0x11, 0x22, 0x33, 0x44, 0x55 }, 0, answer, 13, 6);
        System.arraycopy("CT-S310II       ".getBytes(), 0, answer, 19, 16);
        System.arraycopy("CT-S310         ".getBytes(), 0, answer, 35, 16);
        System.arraycopy("SN123456".getBytes(), 0, answer, 87, 8);
        // The responder on 7303 answers only packets that begin with the query text. The listener
        // on 9100 receives the printed bytes.
        try (DatagramSocket responder = new DatagramSocket(7303); ServerSocket printer = new ServerSocket(9100); TillConsole console = TillConsole.withCommServer()) {
            pool.submit(() -> {
                byte[] buffer = new byte[512];
                while (!responder.isClosed()) {
                    DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                    responder.receive(query);
                    if (new String(buffer, 0, query.getLength()).startsWith("WHERE ARE YOU KC300"))
                        responder.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                }
                return null;
            });
            JSONObject devices = null;
            // Discovery runs without any call. Each turn the console's host sleeps 1000 ms, up to
            // 20 turns, until at least three virtual devices are listed.
            for (int i = 0; i < 20 && (devices == null || devices.length() < 3); i++) {
                console.send("{\"host\":\"sleep\",\"ms\":1000}");
                devices = (JSONObject) console.value(call("getVirtualDevices"));
            }
            String address = null;
            // Keys of getVirtualDevices are addresses. The one whose device-name matches becomes
            // the cookie for connectDevice and executeCommand.
            for (java.util.Iterator<String> k = devices.keys(); k.hasNext();) {
                String key = k.next();
                if (devices.getJSONObject(key).getJSONObject("device").getString("device-name").equals("Citizen CT-S310II"))
                    address = key;
            }
            assertNotNull(devices.toString(), address);
            String id = devices.getJSONObject(address).getJSONObject("device").getString("device-id");
            assertEquals(address, console.value(call("connectDevice", address, false, id, JSONObject.NULL)));
            JSONObject service = new JSONObject().put("service-id", "printer");
            console.value(call("executeCommand", address, "serial-open", service, 5000));
            try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                console.value(call("executeCommand", address, "serial-write", new JSONObject(service.toString()).put("serial-data", "Bill\n"), 5000));
                assertEquals("Bill\n", new String(in.readNBytes(5)));
            }
        }
    }

    @Test
    public void bluetoothSerialPortOfABondedDevice() throws Exception {
        // The console starts with a host bt-bond message for one bonded device. Its serial port
        // then appears as a service of virtual device till-0042.
        try (TillConsole console = TillConsole.withCommServer(
                "{\"host\":\"bt-bond\",\"address\":\"00:11:22:33:44:55\",\"name\":\"Pocket printer\",\"uuids\":[\"00001101-0000-1000-8000-00805F9B34FB\"]}")) {
            assertEquals("till-0042", console.value(call("connectDevice", "till-0042", false, "till-0042", JSONObject.NULL)));
            JSONObject port = ((JSONArray) console.value(call("executeCommand", "till-0042", "enum-services", new JSONObject(), 5000)))
                    .getJSONObject(1).getJSONObject("service");
            assertEquals("Pocket printer serial port", port.getString("service-name"));
            JSONObject id = new JSONObject().put("service-id", port.getString("service-id"));
            console.value(call("executeCommand", "till-0042", "serial-open", id, 5000));
            console.value(call("executeCommand", "till-0042", "serial-write", new JSONObject(id.toString()).put("serial-data", "ESC"), 5000));
            // The host bt-received command returns what the device wrote to that address. bt-send
            // supplies the two bytes that the serial-read below must return within its 2000 ms
            // timeout.
            assertEquals("ESC", console.send("{\"host\":\"bt-received\",\"address\":\"00:11:22:33:44:55\"}").getString("result"));
            console.send("{\"host\":\"bt-send\",\"address\":\"00:11:22:33:44:55\",\"data\":\"OK\"}");
            JSONArray read = (JSONArray) console.value(call("executeCommand", "till-0042", "serial-read", new JSONObject(id.toString())
                    .put("serial-length", 2).put("serial-timeout", 2000).put("serial-stop", ""), 5000));
            assertEquals("OK", read.getJSONObject(1).getString("serial-data"));
            console.value(call("executeCommand", "till-0042", "serial-close", id, 5000));
        }
    }
}
