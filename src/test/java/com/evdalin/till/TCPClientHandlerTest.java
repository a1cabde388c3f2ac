package com.evdalin.till;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class TCPClientHandlerTest {

    @Test
    public void connectSendReadTimeoutEndAndDisconnect() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            TCPClientHandler tcp = new TCPClientHandler();
            int id = tcp.connect("127.0.0.1", server.getLocalPort(), 2000, false);
            try (Socket peer = server.accept()) {
                tcp.send(id, "ping".getBytes());
                assertEquals("ping", new String(peer.getInputStream().readNBytes(4)));

                byte[] buf = new byte[16];
                // Nothing has been written yet, so the 200 ms read times out; the next read shows
                // the connection stays usable.
                assertThrows(SocketTimeoutException.class, () -> tcp.read(id, buf, buf.length, 200));
                peer.getOutputStream().write("pong".getBytes());
                // read returns the 4 bytes received, not the 16-byte buffer length.
                assertEquals(4, tcp.read(id, buf, buf.length, 2000));
                assertEquals("pong", new String(buf, 0, 4));
                peer.shutdownOutput();
                // After shutdownOutput the peer's stream ends, and read reports that as -1.
                assertEquals(-1, tcp.read(id, buf, buf.length, 2000));
            }
            tcp.disconnect(id);
            // After disconnect the id is no longer usable, so send throws.
            assertThrows(IOException.class, () -> tcp.send(id, new byte[1]));
        }
    }

    @Test
    public void secureConnectNeedsACertificateForTheHostName() throws Exception {
        // This replaces the JVM-wide default, which stays set for any later test in the same JVM.
        SSLContext.setDefault(context("device.p12"));
        TCPClientHandler tcp = new TCPClientHandler();
        // host.p12 is made out to 127.0.0.1, ecr.p12 to no address; the test CA signed both.
        try (ServerSocket server = context("host.p12").getServerSocketFactory().createServerSocket(0)) {
            // Accepting on another thread lets the TLS handshake run while connect blocks on this
            // one; -1 on failure makes the assertion fail instead of hang.
            CompletableFuture<Integer> read = CompletableFuture.supplyAsync(() -> {
                try (Socket peer = server.accept()) {
                    return peer.getInputStream().read();
                } catch (IOException e) {
                    return -1;
                }
            });
            tcp.send(tcp.connect("127.0.0.1", server.getLocalPort(), 2000, true), "!".getBytes());
            assertEquals('!', (int) read.get());
        }
        try (ServerSocket server = context("ecr.p12").getServerSocketFactory().createServerSocket(0)) {
            // The exception from the refused handshake is ignored here; the assertion below checks
            // the client side.
            CompletableFuture.runAsync(() -> {
                try (Socket peer = server.accept()) {
                    peer.getInputStream().read();
                } catch (IOException e) {
                }
            });
            assertThrows(IOException.class, () -> tcp.connect("127.0.0.1", server.getLocalPort(), 2000, true));
        }
    }

    private static SSLContext context(String keys) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("src/test/resources/tls/" + keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore gives both the key material and the trust store, so its CA is trusted
        // on both ends.
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }
}
