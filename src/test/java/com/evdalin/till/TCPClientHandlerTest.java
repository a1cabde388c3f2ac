package com.evdalin.till;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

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
                assertThrows(SocketTimeoutException.class, () -> tcp.read(id, buf, buf.length, 200));
                peer.getOutputStream().write("pong".getBytes());
                assertEquals(4, tcp.read(id, buf, buf.length, 2000));
                assertEquals("pong", new String(buf, 0, 4));
                peer.shutdownOutput();
                assertEquals(-1, tcp.read(id, buf, buf.length, 2000));
            }
            tcp.disconnect(id);
            assertThrows(IOException.class, () -> tcp.send(id, new byte[1]));
        }
    }
}
