/*
 * Keeps outgoing TCP connections, optionally over TLS, in a concurrent map keyed by int ids from a
 * counter that starts at 1. connect opens the socket, does the handshake when asked, and registers
 * the client only after success. send, read and disconnect look the id up through client(), which
 * throws Comm.UnknownClientException for ids that are not registered.
 */
package com.evdalin.till;

import com.evdalin.till.pi.Comm;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPClientHandler {

    private static final Logger logger = LoggerFactory.getLogger(TCPClientHandler.class);

    /**
     * Only clients that connected fully are put here; close removes them again.
     */
    private ConcurrentMap<Integer,Client> clientMap = new ConcurrentHashMap<>();
    private AtomicInteger clientCounter = new AtomicInteger(0);

    private class Client {
        /**
         * Stays 0 until connect succeeds. connect's finally block uses that to tell a failed
         * attempt from a successful one.
         */
        private int id = 0;
        private Socket socket;
        private InetAddress addr;

        public Client(InetAddress addr) {
            this.addr = addr;
        }

        /**
         * Removing the id before closing makes later lookups fail at once with
         * UnknownClientException.
         */
        public synchronized void close() throws IOException {
            TCPClientHandler.this.clientMap.remove(id);
            if (socket != null) {
                socket.close();
            }
        }

        @Override
        public String toString() {
            try {
                if (socket instanceof SSLSocket) {
                    // The peer principal is added only when the TLS session has a verified peer;
                    // otherwise the plain id@address form is used.
                    return String.format("[%s@%s (%s)]", id, addr, (((SSLSocket)socket).getSession().getPeerPrincipal()));
                }
            } catch (SSLPeerUnverifiedException e) {}
            return String.format("[%s@%s]", id, addr);
        }

        public void send(byte[] data) throws IOException {
            OutputStream os = socket.getOutputStream();
            os.write(data);
            os.flush();
        }

        /**
         * The timeout is reset on every call, and 0 means wait forever. Returns the count read, at
         * most tlen, or -1 at end of stream; a SocketTimeoutException is thrown if nothing arrives
         * in time.
         */
        public int read(byte[] data, int tlen, int timeout) throws IOException {
            socket.setSoTimeout(timeout);
            InputStream is = socket.getInputStream();
            return is.read(data, 0, tlen);
        }

    }

    public int connect(String host, int port, int timeout, boolean secure) throws IOException {
        // Host lookup happens outside the try, so an UnknownHostException reaches the caller
        // without the "Connection failed" wrapping.
        Client c = new Client(InetAddress.getByName(host));
        try {
            Socket s;
            s = new Socket();
            // Held by the client at once, so the finally block closes it on any failure.
            c.socket = s;
            s.connect(new InetSocketAddress(c.addr, port), timeout);
            if (secure) {
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // The TLS socket is layered over the already connected socket with autoClose true,
                // so closing it also closes the plain socket.
                s = factory.createSocket(s, host, s.getPort(), true);
                ((SSLSocket) s).setUseClientMode(true);
                // The server's certificate has to be valid for the host name given.
                SSLParameters params = ((SSLSocket) s).getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) s).setSSLParameters(params);
                ((SSLSocket) s).startHandshake();
            }
            // Replaces the plain socket so that send and read go through TLS when secure is set.
            c.socket = s;
            // Assigned only after the connect and handshake succeed; an exception before this
            // point leaves id 0, and finally closes the socket.
            c.id = clientCounter.incrementAndGet();
            clientMap.put(c.id, c);
        } catch (IOException ex) {
            // The client's text here always shows id 0, because the id has not been assigned yet.
            throw new IOException("Connection failed: " + c + " failed to connect: " + ex.getMessage());
        } finally {
            if (c.id == 0) {
                c.close();
            }
        }

        return c.id;
    }

    public void disconnect(int id) throws IOException {
        try {
            // An unknown id is ignored, so disconnecting twice does not throw.
            client(id).close();
        } catch (Comm.UnknownClientException ex) {}
    }

    public void send(int id, byte[] data) throws IOException {
        client(id).send(data);
    }

    public int read(int id, byte[] data, int slen, int timeout) throws IOException {
        return client(id).read(data, slen, timeout);
    }

    private Client client(int id) throws IOException {
        Client c = clientMap.get(id);
        // A registered client with no socket is treated as unknown as well.
        if (c == null || c.socket == null) {
            throw new Comm.UnknownClientException("No client named " + id);
        } else {
            return c;
        }
    }

}
