/*
 * Runs NetAPI against a loopback network set by the network host action and a one-connection TCP
 * server on a free local port. The peer thread reads exactly five bytes, answers world to hello,
 * then half-closes its side. The script connects, sends hello in Base64 and reads twice: first
 * world, then the end of the stream.
 */
package com.evdalin.till.api;

import static org.junit.Assert.*;

import com.evdalin.till.console.TillConsole;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class NetAPITest {

    @Test
    public void netInfoPingAndTcpToALocalServer() throws Exception {
        // Port 0 lets the system pick a free port, which is then put into the tcpConnect line; a
        // backlog of 1 covers the single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                    if (new String(in.readNBytes(5)).equals("hello"))
                        s.getOutputStream().write("world".getBytes());
                    // Shutting down output sends end-of-stream, which the second tcpRead reports;
                    // the read after it holds the socket open until the till disconnects.
                    s.shutdownOutput();
                    in.read();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            peer.start();
            List<JSONObject> out = TillConsole.run(
                    "{\"host\":\"install\"}",
                    "{\"host\":\"network\",\"interface\":\"lo\",\"dns\":[\"127.0.0.1\"],\"routes\":[\"127.0.0.0/8\"]}",
                    "{\"call\":\"NetAPI.getNetInfo\",\"args\":[]}",
                    "{\"call\":\"NetAPI.ping\",\"args\":[\"127.0.0.1\",2000]}",
                    "{\"call\":\"NetAPI.ping\",\"args\":[\"-c\",1000]}",
                    "{\"call\":\"NetAPI.tcpConnect\",\"args\":[\"127.0.0.1\"," + server.getLocalPort() + ",2000,true]}",
                    "{\"call\":\"NetAPI.tcpSend\",\"args\":[1,\"" + Base64.getEncoder().encodeToString("hello".getBytes()) + "\"]}",
                    "{\"call\":\"NetAPI.tcpRead\",\"args\":[1,16,2000]}",
                    "{\"call\":\"NetAPI.tcpRead\",\"args\":[1,16,2000]}",
                    "{\"call\":\"NetAPI.tcpDisconnect\",\"args\":[1]}");
            String info = TillConsole.value(out.get(2)).toString();
            assertTrue(info, info.contains("\"id\":\"lo\"") && info.contains("\"inet\":\"127.0.0.1\""));
            JSONObject ping = (JSONObject) TillConsole.value(out.get(3));
            assertTrue(ping.getBoolean("success"));
            assertTrue(ping.getDouble("time") >= 0);
            // A host argument of -c is answered with an error whose cause is ping, not with a ping
            // result.
            assertEquals("ping", out.get(4).getJSONObject("result").getJSONObject("value").getString("cause"));
            // The first TCP connection gets id 1, which the send, reads and disconnect then use.
            assertEquals(1, TillConsole.value(out.get(5)));
            assertEquals("world", new String(Base64.getDecoder().decode(TillConsole.value(out.get(7)).toString())));
            assertEquals("end-of-stream", out.get(8).getJSONObject("result").getJSONObject("value").getString("message"));
            assertTrue(out.get(9).getJSONObject("result").getBoolean("success"));
            // Waits at most five seconds for the peer to finish.
            peer.join(5000);
        }
    }
}
