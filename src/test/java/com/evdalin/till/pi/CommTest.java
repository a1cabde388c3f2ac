/*
 * Runs a CommServer acting as the ECR against a CommClient with a TestDevice over loopback, and
 * against a CommPeer process in a network namespace of its own. One server is shared by all tests.
 * It is created once after TestDevice.lan() and loaded with the trust store. At the end it is
 * closed, and stop waits until its port can be bound again. The tests cover UDP ping discovery,
 * connecting, refusing a duplicate cookie or unmatched TLS keys, serial and print exchanges, and
 * connectAsClient with a shared secret. The last needs unshare and ip to create namespaces and
 * veth links.
 */
package com.evdalin.till.pi;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A CommServer and a CommClient with a device, over loopback in the test's network namespace. */
public class CommTest {
    /**
     * Used by the server, the clients and the test's own futures, and shut down only in stop.
     */
    static ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Static, so every test talks to the same listener on Comm.SERVER_PORT. SSL keys loaded by one
     * test stay loaded for the rest of the class.
     */
    static CommServer server;

    @BeforeClass
    public static void start() throws Exception {
        TestDevice.lan();
        server = new CommServer(pool, "ecr-1");
        server.loadTrustStore(new FileInputStream("src/main/assets/truststore.p12"), "truststore".toCharArray());
    }

    @AfterClass
    public static void stop() throws IOException, InterruptedException {
        server.close();
        pool.shutdownNow();
        // A closed server frees its TCP port, once its accepting thread has woken from the close.
        for (int tries = 20;; Thread.sleep(100))
            try {
                // Binding a socket and closing it at once is the probe: success means the port is
                // free. After 20 failures, about two seconds at 100 ms apart, the last
                // BindException is rethrown.
                new ServerSocket(Comm.SERVER_PORT).close();
                break;
            } catch (java.net.BindException e) {
                if (--tries == 0)
                    throw e;
            }
    }

    @Test
    public void discoverConnectExchangeAndDisconnect() throws Exception {
        TestDevice device = new TestDevice("dev-1");
        CommClient client = new CommClient(pool, device, null);
        client.start();
        try {
            Comm.UDPMessage[] found = server.broadcastUDPMessage(new TLV(TLV.Tag.TILL_PING), 1000);
            TLV entry = null;
            for (Comm.UDPMessage m : found)
                if (m.addr.equals("127.0.0.1"))
                    entry = m.tlv.get(TLV.Tag.TILL_DEVICE);
            assertNotNull("no ping entry from the device", entry);
            assertEquals("dev-1", entry.getString(TLV.Tag.TILL_DEVICE_ID, null));

            // An ECR that takes the device's connection but never answers it: the device drops
            // that connection, so the next ECR connects.
            String cookie;
            // Port 0 picks a free port, and a backlog of 1 is enough for the one connection the
            // device makes, which nothing ever accepts. The UDPHandler ignores every request sent
            // to it.
            try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                    Comm.UDPHandler ecr = new Comm.UDPHandler(InetAddress.getByName("127.0.0.1"), silent.getLocalPort()) {
                        @Override
                        protected void handleRequest(int packetID, Comm.UDPMessage message) {}
                    }) {
                ecr.run(pool);
                // The device's UDP answer to this TILL_CONNECT is awaited for up to 10000 ms and
                // must be a NACK. That shows the device gave up on the silent ECR before the real
                // server tries.
                TLV unanswered = ecr.sendUDPMessage(new TLV(TLV.Tag.TILL_CONNECT, new TLV(TLV.Tag.TILL_COOKIE, "c-0"),
                        new TLV(TLV.Tag.TILL_DEVICE_ID, "ecr-0")), InetAddress.getByName("127.0.0.1"), Comm.CLIENT_PORT, 10000);
                assertEquals(TLV.Tag.TILL_NACK, unanswered.tag());
                // This succeeds only because the device let go of the silent connection. The
                // returned cookie names this link in every later call.
                cookie = server.connect("127.0.0.1", false, "dev-1", null);
            }
            // A second connection that offers the same cookie is refused, and the link stays.
            try (Comm.TCPConnection second = new Comm.TCPConnection(new Socket("127.0.0.1", Comm.SERVER_PORT)) {
                    @Override
                    protected void handleRequest(int packetID, TLV message) {}
                }) {
                second.run(pool);
                TLV refused = second.sendMessage(new TLV(TLV.Tag.TILL_CONNECT, new TLV(TLV.Tag.TILL_COOKIE, cookie),
                        new TLV(TLV.Tag.TILL_DEVICE_ID, "dev-1")), 5000);
                assertEquals(TLV.Tag.TILL_NACK, refused.tag());
            }
            TLV services = server.sendMessage(cookie, new TLV(TLV.Tag.TILL_ENUM_SERVICES), 5000);
            assertEquals(TLV.Tag.TILL_ACK, services.tag());
            // The ACK reply is read as a list and must hold two entries for this device.
            assertEquals(2, services.listValue().size());

            // Serial round trip on S0: open, write "hello", then read 5 bytes with a 2000 ms
            // serial timeout. The read must return the bytes just written.
            assertEquals(TLV.Tag.TILL_ACK, server.sendMessage(cookie, TestDevice.command(TLV.Tag.TILL_SERIAL_OPEN, "S0"), 5000).tag());
            server.sendMessage(cookie, TestDevice.command(TLV.Tag.TILL_SERIAL_WRITE, "S0",
                    new TLV(TLV.Tag.TILL_SERIAL_DATA, "hello".getBytes())), 5000);
            TLV read = server.sendMessage(cookie, TestDevice.command(TLV.Tag.TILL_SERIAL_READ, "S0",
                    new TLV(TLV.Tag.TILL_SERIAL_LENGTH, 5), new TLV(TLV.Tag.TILL_SERIAL_TIMEOUT, 2000)), 5000);
            assertEquals("hello", new String(read.getBin(TLV.Tag.TILL_SERIAL_DATA, null)));

            // executeCommand blocks until the server answers, so it runs on the pool while the
            // test polls the request and ACKs it by its id.
            Future<TLV> reply = pool.submit(() -> device.executeCommand(new TLV(TLV.Tag.TILL_PRINT,
                    new TLV(TLV.Tag.TILL_PRINT_DATA, "receipt")), 5000));
            Comm.AsyncRequest<TLV> request = server.pollRequest(cookie, 5000);
            assertEquals("receipt", request.message.getString(TLV.Tag.TILL_PRINT_DATA, null));
            server.sendResponse(cookie, request.id, new TLV(TLV.Tag.TILL_ACK));
            assertEquals(TLV.Tag.TILL_ACK, reply.get().tag());

            // After disconnect the cookie is unknown at once. The device only notices later, hence
            // the 500 ms pause before its pollRequest(0) must throw EOFException.
            server.disconnect(cookie);
            assertThrows(Comm.UnknownClientException.class, () -> server.sendMessage(cookie, new TLV(TLV.Tag.TILL_ENUM_SERVICES), 1000));
            Thread.sleep(500);
            assertThrows(java.io.EOFException.class, () -> device.pollRequest(0));
        } finally {
            // Stopping the client in finally keeps a failed assertion from leaving it running
            // during other tests.
            client.stop();
        }
    }

    @Test
    public void secureConnectNeedsTheDevicesKeys() throws Exception {
        // The ECR has keys but the device has none yet, so the first secure connect fails with the
        // device's NACK text.
        server.loadSSLKeys(new FileInputStream("src/test/resources/tls/ecr.p12"), "secret".toCharArray());
        TestDevice device = new TestDevice("dev-2");
        CommClient client = new CommClient(pool, device, null);
        client.start();
        try {
            Comm.ConnectFailedException refused = assertThrows(Comm.ConnectFailedException.class,
                    () -> server.connect("127.0.0.1", true, "dev-2", null));
            assertEquals(TLV.Tag.TILL_NACK, refused.response.tag());
            assertEquals("No SSL/TLS keys installed", refused.response.getString(TLV.Tag.TILL_ERROR_MESSAGE, null));

            // Once the device has its keys, the same connect succeeds.
            client.loadSSLKeys(new FileInputStream("src/test/resources/tls/device.p12"), "secret".toCharArray());
            String cookie = server.connect("127.0.0.1", true, "dev-2", null);
            TLV services = server.sendMessage(cookie, new TLV(TLV.Tag.TILL_ENUM_SERVICES), 5000);
            assertEquals(TLV.Tag.TILL_ACK, services.tag());
            server.disconnect(cookie);

            // A server whose certificate the test CA did not sign is refused.
            server.loadSSLKeys(new FileInputStream("src/test/resources/tls/impostor.p12"), "secret".toCharArray());
            assertThrows(Comm.ConnectFailedException.class, () -> server.connect("127.0.0.1", true, "dev-2", null));
        } finally {
            client.stop();
        }
    }

    @Test
    public void connectAsClientSignsTheChallengeBothWays() throws Exception {
        // The peer asks ECR "ecr-1" to connect back using the secret s3cret, and retries whenever
        // it is refused.
        Process peer = startPeer("ecr-1");
        java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(peer.getInputStream()));
        try {
            Comm.AsyncRequest<Comm.UDPMessage> request = connectRequest();
            String cookie = request.message.tlv.getString(TLV.Tag.TILL_COOKIE, null);
            // The wrong secret must fail. NACKing the peer's UDP request then makes it ask again,
            // with a fresh cookie.
            assertThrows(Comm.ConnectFailedException.class,
                    () -> server.connectAsClient("10.78.0.2", false, cookie, "peer-1", "wrong".getBytes()));
            server.sendUDPResponse(request.message.addr, request.message.port, request.id, new TLV(TLV.Tag.TILL_NACK));
            request = connectRequest();
            String cookie2 = request.message.tlv.getString(TLV.Tag.TILL_COOKIE, null);
            // With the right secret connectAsClient returns the peer's cookie. The ACK then ends
            // the peer's retry loop.
            assertEquals(cookie2, server.connectAsClient("10.78.0.2", false, cookie2, "peer-1", "s3cret".getBytes()));
            server.sendUDPResponse(request.message.addr, request.message.port, request.id, new TLV(TLV.Tag.TILL_ACK));
            // The peer answers one request with its device ID, then prints the tag it answered,
            // which is read here from its standard output.
            TLV reply = server.sendMessage(cookie2, new TLV(TLV.Tag.TILL_PING), 5000);
            assertEquals("peer-1", reply.getString(TLV.Tag.TILL_DEVICE_ID, null));
            assertEquals("answered TILL_PING", out.readLine());
        } finally {
            peer.destroyForcibly();
            // Deleting p0 in finally lets a later startPeer create the veth pair again.
            new ProcessBuilder("ip", "link", "del", "p0").start().waitFor();
        }
    }

    /** The next TILL_CONNECT that a device sent; the server's own broadcasts come back too. */
    private static Comm.AsyncRequest<Comm.UDPMessage> connectRequest() throws IOException {
        // Skips every other UDP request, and fails if nothing at all arrives within 20 s.
        for (;;) {
            Comm.AsyncRequest<Comm.UDPMessage> request = server.pollUDPRequest(20000);
            assertNotNull("no TILL_CONNECT from the peer", request);
            if (request.message.tlv.tag() == TLV.Tag.TILL_CONNECT)
                return request;
        }
    }

    /**
     * Starts CommPeer in a network namespace of its own, joined to this one by a veth pair:
     * 10.78.0.1 here, 10.78.0.2 there. It asks the ECR with this device ID to connect back.
     */
    static Process startPeer(String ecrId) throws IOException, InterruptedException {
        Process peer = new ProcessBuilder("unshare", "-n", "sh", "-c", "echo $$; while ! ip link show p1 >/dev/null 2>&1; do sleep 0.05; done; "
                + "ip link set lo up && ip addr add 10.78.0.2/24 dev p1 && ip link set p1 up && exec \"$0\" -cp \"$1\" " + CommPeer.class.getName() + " 10.78.0.1 s3cret " + ecrId,
                new File(System.getProperty("java.home"), "bin/java").getPath(), System.getProperty("java.class.path"))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Reads the PID line character by character, stopping at a newline or end of stream. Any
        // later output stays in the stream for the caller.
        StringBuilder pid = new StringBuilder();
        for (int c; (c = peer.getInputStream().read()) != '\n' && c >= 0;)
            pid.append((char) c);
        // Creates the veth pair with p1 moved into the peer's namespace by PID, then addresses p0
        // here. Each command must exit 0, and splitting on spaces works because no argument
        // contains one.
        for (String cmd : new String[] { "ip link add p0 type veth peer name p1 netns " + pid, "ip addr add 10.78.0.1/24 dev p0", "ip link set p0 up" })
            assertEquals(cmd, 0, new ProcessBuilder(cmd.split(" ")).inheritIO().start().waitFor());
        return peer;
    }
}
