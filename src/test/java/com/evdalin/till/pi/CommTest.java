package com.evdalin.till.pi;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A CommServer and a CommClient with a device, over loopback in the test's network namespace. */
public class CommTest {
    static ExecutorService pool = Executors.newCachedThreadPool();
    static CommServer server;
    static File keys;

    @BeforeClass
    public static void start() throws Exception {
        TestDevice.lan();
        server = new CommServer(pool, "ecr-1");
        keys = TestKeys.make("server", "client");
        server.loadTrustStore(new FileInputStream(new File(keys, "trust.p12")), TestKeys.PASSWORD);
    }

    @AfterClass
    public static void stop() throws IOException {
        server.close();
        pool.shutdownNow();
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

            String cookie = server.connect("127.0.0.1", false, "dev-1", null);
            TLV services = server.sendMessage(cookie, new TLV(TLV.Tag.TILL_ENUM_SERVICES), 5000);
            assertEquals(TLV.Tag.TILL_ACK, services.tag());
            assertEquals(2, services.listValue().size());

            assertEquals(TLV.Tag.TILL_ACK, server.sendMessage(cookie, TestDevice.command(TLV.Tag.TILL_SERIAL_OPEN, "S0"), 5000).tag());
            server.sendMessage(cookie, TestDevice.command(TLV.Tag.TILL_SERIAL_WRITE, "S0",
                    new TLV(TLV.Tag.TILL_SERIAL_DATA, "hello".getBytes())), 5000);
            TLV read = server.sendMessage(cookie, TestDevice.command(TLV.Tag.TILL_SERIAL_READ, "S0",
                    new TLV(TLV.Tag.TILL_SERIAL_LENGTH, 5), new TLV(TLV.Tag.TILL_SERIAL_TIMEOUT, 2000)), 5000);
            assertEquals("hello", new String(read.getBin(TLV.Tag.TILL_SERIAL_DATA, null)));

            Future<TLV> reply = pool.submit(() -> device.executeCommand(new TLV(TLV.Tag.TILL_PRINT,
                    new TLV(TLV.Tag.TILL_PRINT_DATA, "receipt")), 5000));
            Comm.AsyncRequest<TLV> request = server.pollRequest(cookie, 5000);
            assertEquals("receipt", request.message.getString(TLV.Tag.TILL_PRINT_DATA, null));
            server.sendResponse(cookie, request.id, new TLV(TLV.Tag.TILL_ACK));
            assertEquals(TLV.Tag.TILL_ACK, reply.get().tag());

            server.disconnect(cookie);
            assertThrows(Comm.UnknownClientException.class, () -> server.sendMessage(cookie, new TLV(TLV.Tag.TILL_ENUM_SERVICES), 1000));
            Thread.sleep(500);
            assertThrows(java.io.EOFException.class, () -> device.pollRequest(0));
        } finally {
            client.stop();
        }
    }

    @Test
    public void secureConnectNeedsTheDevicesKeys() throws Exception {
        server.loadSSLKeys(new FileInputStream(new File(keys, "server.p12")), TestKeys.PASSWORD);
        TestDevice device = new TestDevice("dev-2");
        CommClient client = new CommClient(pool, device, null);
        client.start();
        try {
            Comm.ConnectFailedException refused = assertThrows(Comm.ConnectFailedException.class,
                    () -> server.connect("127.0.0.1", true, "dev-2", null));
            assertEquals(TLV.Tag.TILL_NACK, refused.response.tag());
            assertEquals("No SSL/TLS keys installed", refused.response.getString(TLV.Tag.TILL_ERROR_MESSAGE, null));

            client.loadSSLKeys(new FileInputStream(new File(keys, "client.p12")), TestKeys.PASSWORD);
            String cookie = server.connect("127.0.0.1", true, "dev-2", null);
            TLV services = server.sendMessage(cookie, new TLV(TLV.Tag.TILL_ENUM_SERVICES), 5000);
            assertEquals(TLV.Tag.TILL_ACK, services.tag());
            server.disconnect(cookie);
        } finally {
            client.stop();
        }
    }
}
