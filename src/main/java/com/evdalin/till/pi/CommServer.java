/*
 * Manages peer-to-peer links for the till: a UDP handler on the server port carries discovery
 * broadcasts, UDP requests and the connect invitation, and a TCP server on the same port carries
 * the linked sessions. Each link is a ClientInfo stored in clientMap under a random cookie, and it
 * later gains a ClientHandler, which is either accepted by the TCP server in connect or opened
 * outward in connectAsClient. sendMessage, pollRequest, sendResponse and disconnect all look up
 * the link by that cookie. A shared HMAC-SHA256 secret, when given, lets each side prove it holds
 * the key. loadTrustStore must come before loadSSLKeys, and loadSSLKeys must succeed before any
 * secure connect.
 */
package com.evdalin.till.pi;

import com.evdalin.util.IOUtils;

import java.util.concurrent.ConcurrentHashMap;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommServer extends AbstractCommServer implements Closeable {
    private static final Logger logger = LoggerFactory.getLogger(Comm.class);

    private final UDPHandler udpHandler;
    private final TCPServer tcpServer;
    /**
     * Links by cookie; an entry is added before the handshake starts and removed by
     * ClientInfo.close, so a cookie can have an entry whose handler is still null.
     */
    private final ConcurrentMap<String, ClientInfo> clientMap = new ConcurrentHashMap<>();
    /**
     * Remote addresses whose incoming TCP connections must be wrapped in SSL/TLS; connect adds an
     * address only while its own handshake is running.
     */
    private final Set<InetAddress> sslSet = Collections.synchronizedSet(new HashSet<InetAddress>());

    private final String deviceID;
    private final int serverPort;
    private final int discoveryPort;

    private SSLSocketFactory sslSocketFactory;
    private KeyStore trustStore;
    private final SecureRandom random = new SecureRandom();

    /**
     * Both listeners bind to every local interface on SERVER_PORT, and both start on the inherited
     * executor before the constructor returns, so requests can arrive before any keys are loaded.
     */
    public CommServer(ExecutorService service, String deviceID) throws IOException {
        super(service);
        this.deviceID = deviceID;
        this.serverPort = SERVER_PORT;
        this.discoveryPort = CLIENT_PORT;
        this.udpHandler = new UDPHandler(InetAddress.getByName("0.0.0.0"), serverPort, discoveryPort) {
            @Override
            protected void handleRequest(int requestID, UDPMessage udpRequest) throws IOException {
                // UDP requests are only queued here; callers take them with pollUDPRequest.
                queueAsyncRequest(requestID, udpRequest);
            }
        };
        this.tcpServer = new TCPServer(InetAddress.getByName("0.0.0.0"), serverPort) {
            @Override
            protected void handleConnection(Socket socket) {
                // Only connections from an address that connect put into sslSet are wrapped;
                // sslSocketFactory is then not null, because connect refuses secure mode without
                // it.
                if (sslSet.contains(socket.getInetAddress())) {
                    try {
                        socket = Comm.secureSocket(socket, sslSocketFactory, false);
                    } catch (IOException e) {
                        logger.error("Failed to accept SSL/TLS connection: {}", e.getMessage());
                        // A failed TLS handshake drops the connection without starting a handler.
                        socket = null;
                    }
                }
                if (socket != null) {
                    new ClientHandler(socket).run(CommServer.this.executor);
                }
            }
        };

        udpHandler.run(executor);
        tcpServer.run(executor);
    }

    /** Returns the device ID for this service. */
    @Override
    public String deviceID() {
        return deviceID;
    }

    /** Closes the UDP handler and the TCP server. */
    @Override
    public void close() throws IOException {
        try {
            udpHandler.close();
        } finally {
            tcpServer.close();
        }
    }

    /**
     * Load a new trust store
     * @param keyStore The TrustStore "file" to load
     * @param password Required password
     * @throws IOException To wrap exception
     */
    public void loadTrustStore(InputStream keyStore, char[] password) throws IOException {
        // A null stream clears the trust store instead of loading one; a given stream is always
        // closed, even when loading fails.
        if (keyStore != null) {
            try {
                KeyStore trustStore = KeyStore.getInstance("PKCS12");
                trustStore.load(keyStore, password);
                this.trustStore = trustStore;
            } catch (GeneralSecurityException e) {
                throw new IOException("Failed to load TrustStore: " + e.getMessage(), e);
            } finally {
                keyStore.close();
            }
        } else {
            trustStore = null;
        }
    }

    /**
     * Load a new key store holding the SSL/TLS keys
     * @param keyStore The KeyStore "file" to load
     * @param password Required password
     * @return True if any CA certificate from the key store was added to the trust store
     * @throws IOException To wrap exception
     */
    public boolean loadSSLKeys(InputStream keyStore, char[] password) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(keyStore, password);
            return setSSLKeys(store, password);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Dereferences trustStore, so loadTrustStore must have loaded a store first; the CAs copied in
     * are added to that store in place.
     */
    private boolean setSSLKeys(KeyStore keyStore, char[] keyPassword) throws IOException {
        try {
            SSLContext sslContext;
            // Prefers TLSv1.2 and falls back to TLSv1 only where the platform lacks it.
            try {
                sslContext = SSLContext.getInstance("TLSv1.2");
            } catch (NoSuchAlgorithmException e) {
                sslContext = SSLContext.getInstance("TLSv1");
            }
            boolean chained = false;
            { // Go through all certificates and import any CAs in the chain
                Map<String, X509Certificate> certMap = getKeyStoreCerts(keyStore);
                for (X509Certificate cert : certMap.values()) {
                    logger.info("SSL/TLS Key Store certificate {} [{}]", cert.getSubjectX500Principal(), cert.getSerialNumber().toString(16));
                    // The issuer lookup uses the principal name as the map key, so a certificate
                    // whose issuer is also in the key store makes that issuer trusted; a
                    // self-signed CA matches itself and is trusted too.
                    X509Certificate ca = certMap.get(cert.getIssuerX500Principal().toString());
                    if (ca != null) {
                        trustStore.setCertificateEntry(ca.getSubjectX500Principal().toString(), ca);
                        chained = true;
                    }
                }
                // List what's in the trust store
                for (X509Certificate cert : getKeyStoreCerts(trustStore).values()) {
                    logger.info("SSL/TLS Trust Store certificate {} [{}]", cert.getSubjectX500Principal(), cert.getSerialNumber().toString(16));
                }
            }

            KeyManagerFactory kmf = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyPassword);

            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Runs after the CA import so the new trust managers already trust the key store's own
            // chain.
            tmf.init(trustStore);
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // Replacing the factory affects later handshakes only; connections already wrapped
            // keep their old settings.
            sslSocketFactory = sslContext.getSocketFactory();
            return chained;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Broadcasts a UDP message and collects the responses.
     * @param msg The message to broadcast
     * @param timeout Response timeout to wait for, in ms.
     * @return A list of the received responses
     * @throws IOException In case of errors
     */
    @Override
    public UDPMessage[] broadcastUDPMessage(TLV msg, int timeout)
            throws IOException {
        return udpHandler.broadcastUDPMessage(msg, timeout);
    }

    @Override
    public AsyncRequest<UDPMessage> pollUDPRequest(int timeout) throws IOException {
        return udpHandler.pollAsyncRequest(timeout);
    }

    @Override
    public void sendUDPResponse(String dest, int port, int requestID, TLV msg) throws IOException {
        udpHandler.sendResponse(dest, port, requestID, msg);
    }

    @Override
    public String connect(String dest, boolean secure, String deviceID, byte[] secret) throws IOException {
        // Checked before any state changes, so a refused secure connect leaves clientMap and
        // sslSet untouched.
        if (secure && sslSocketFactory == null) {
            throw new IllegalStateException("No SSL/TLS keys installed");
        }
        ClientInfo clientInfo;
        // The cookie is a random 128-bit number in base 36 (at most 25 characters); putIfAbsent
        // retries the rare case of a clash with a live cookie.
        do {
            clientInfo = new ClientInfo(InetAddress.getByName(dest),
                    new BigInteger(128, random).toString(36), deviceID, secret);
        } while (clientMap.putIfAbsent(clientInfo.cookie, clientInfo) != null);
        String result = null;
        try {
            if (secure) {
                // Added before the invitation is sent, so the peer's incoming TCP connection from
                // this address is wrapped in TLS.
                sslSet.add(clientInfo.addr);
            }
            // Invites the peer over UDP with a 5 s wait; the message goes to the server port when
            // a secret is given and to the discovery port otherwise.
            TLV reply = udpHandler.sendUDPMessage(new TLV(TLV.Tag.TILL_CONNECT,
                    new TLV(TLV.Tag.TILL_COOKIE, clientInfo.cookie),
                    new TLV(TLV.Tag.TILL_DEVICE_ID, this.deviceID),
                    new TLV(TLV.Tag.TILL_SECURE_CONNECTION, secure ? 1L : 0L)),
                    clientInfo.addr,
                    secret != null ? serverPort : discoveryPort, 5000);
            if (reply.tag() == TLV.Tag.TILL_ACK) {
                // An ACK counts as success only if ClientHandler.handleRequest has already
                // accepted a TCP connection that offered this cookie, since that is what sets
                // handler.
                if (clientInfo.handler != null) {
                    result = clientInfo.cookie;
                    return result;
                }
                throw new ConnectFailedException("Connection failed: " + clientInfo + " did not connect successfully.", reply);
            } else if (reply.tag() == TLV.Tag.TILL_NACK) {
                throw new ConnectFailedException("Connection failed: " + clientInfo + " refused to connect.", reply);
            } else {
                throw new ConnectFailedException("Connection failed: " + clientInfo + " sent an unexpected response.", reply);
            }
        } finally {
            // On any failure or exception the link is closed, which removes the cookie; the
            // address leaves sslSet in every case, so later connections from it are not wrapped.
            if (result == null) {
                clientInfo.close();
            }
            sslSet.remove(clientInfo.addr);
        }
    }

    @Override
    public String connectAsClient(String dest, boolean secure, String cookie, String deviceID, byte[] secret) throws IOException {
        // Filled with random bytes only when a secret is given; the peer must return its HMAC.
        final byte[] challenge = new byte[32];
        if (secure && sslSocketFactory == null) {
            throw new IllegalStateException("No SSL/TLS keys installed");
        }
        ClientInfo clientInfo = new ClientInfo(InetAddress.getByName(dest), cookie, deviceID, secret);
        String result = null;
        // When the caller's cookie is already in use the try block is skipped and the exception
        // after it is thrown, so the existing link is not closed.
        if (clientMap.putIfAbsent(clientInfo.cookie, clientInfo) == null) try {
            try {
                Socket socket = new Socket(clientInfo.addr, serverPort);
                if (secure) {
                    socket = secureSocket(socket, sslSocketFactory, true);
                }
                // handler is set before the handshake so replies to the TILL_CONNECT request can
                // be routed through it.
                clientInfo.handler = new ClientHandler(socket, clientInfo);
                clientInfo.handler.run(executor);
            } catch (IOException e) {
                // A failure to open or wrap the socket is reported as ConnectFailedException with
                // no reply attached.
                throw new ConnectFailedException("Connection failed: " + clientInfo + " failed to connect: " + e.getMessage(), null);
            }
            List<TLV> tlvList = new ArrayList<>(Arrays.asList(
                    new TLV(TLV.Tag.TILL_COOKIE, clientInfo.cookie),
                    new TLV(TLV.Tag.TILL_DEVICE_ID, this.deviceID)));
            // With a secret, sends the HMAC of the cookie as proof of the key plus a fresh
            // challenge; doFinal resets the Mac, so the same instance signs again later.
            if (secret != null) {
                random.nextBytes(challenge);
                tlvList.addAll(Arrays.asList(
                        new TLV(TLV.Tag.TILL_P2P_CHALLENGE, challenge),
                        new TLV(TLV.Tag.TILL_P2P_RESPONSE, clientInfo.hmac.doFinal(cookie.getBytes(IOUtils.utf8)))));
            }
            TLV reply = clientInfo.handler.sendMessage(new TLV(TLV.Tag.TILL_CONNECT, tlvList), 5000);
            reply.get(TLV.Tag.TILL_P2P_RESPONSE);
            if (reply.tag() == TLV.Tag.TILL_ACK) {
                // The peer must return the HMAC of the same 32-byte challenge, proving it also
                // holds the secret.
                if (secret != null) { // Verify response to challenge
                    TLV signed = reply.get(TLV.Tag.TILL_P2P_RESPONSE);
                    if (signed == null || !Arrays.equals(signed.binValue(),
                                        clientInfo.hmac.doFinal(challenge))) {
                        throw new ConnectFailedException("Connection failed: " + clientInfo + " failed to sign challenge.", reply);
                    }
                }
                logger.info("Opened connection to server {}", clientInfo);
                result = clientInfo.cookie;
                return result;
            } else if (reply.tag() == TLV.Tag.TILL_NACK) {
                throw new ConnectFailedException("Connection failed: " + clientInfo + " rejected connection attempt: " + reply.getString(TLV.Tag.TILL_ERROR_MESSAGE, ""), reply);
            } else {
                throw new ConnectFailedException("Connection failed: " + clientInfo + " sent an unexpected response.", reply);
            }
        } finally {
            // Any failure closes the link, which removes the cookie from clientMap and closes the
            // socket.
            if (result == null)
                clientInfo.close();
        }
        throw new ConnectFailedException("Connection failed: Cookie " + clientInfo.cookie + " already in use.", null);
    }

    @Override
    public void disconnect(String cookie) throws IOException {
        // An unknown cookie is ignored, so disconnecting twice or after the peer has gone does
        // nothing.
        try {
            clientHandler(cookie).close();
        } catch (UnknownClientException e) {
        }
    }

    @Override
    public TLV sendMessage(String cookie, TLV requestParams, int timeout) throws IOException {
        return clientHandler(cookie).sendMessage(requestParams, timeout);
    }

    @Override
    public AsyncRequest<TLV> pollRequest(String cookie, int timeout)
            throws IOException {
        return clientHandler(cookie).pollRequest(timeout);
    }

    @Override
    public void sendResponse(String cookie, int requestID, TLV response) throws IOException {
        clientHandler(cookie).sendResponse(requestID, response);
    }

    /**
     * Throws both for an unknown cookie and for a link whose TCP connection has not yet been
     * adopted.
     */
    private ClientHandler clientHandler(String cookie) throws UnknownClientException {
        ClientInfo clientInfo = clientMap.get(cookie);
        if (clientInfo == null || clientInfo.handler == null) {
            throw new UnknownClientException("No client named " + cookie);
        }
        return clientInfo.handler;
    }

    // Handles one TCP connection; the first request must be the TILL_CONNECT handshake
    private class ClientHandler extends Comm.TCPConnection {
        private ClientInfo clientInfo;
        private boolean expectConnect;
        private long expectConnectBefore;

        public ClientHandler(Socket socket) {
            this(socket, null);
        }

        /**
         * Only incoming connections expect TILL_CONNECT, and they must send it within 10 s of the
         * handler being built.
         */
        public ClientHandler(Socket socket, ClientInfo clientInfo) {
            super(socket);
            this.clientInfo = clientInfo;
            if (clientInfo == null) {
                this.expectConnect = true;
                this.expectConnectBefore = System.currentTimeMillis() + 10000;
            }
        }

        @Override
        public void close() {
            // ClientInfo.close clears its handler before closing it, so the call back into this
            // method stops there instead of recursing.
            super.close();
            if (clientInfo != null) {
                clientInfo.close();
            }
        }

        public AsyncRequest<TLV> pollRequest(int timeout) {
            return pollAsyncRequest(timeout);
        }

        @Override
        protected void handleRequest(int requestID, TLV request) throws IOException {
            try {
                // Fails when the tag and the flag disagree: before the handshake any other tag is
                // refused, and afterwards, or on an outgoing link, TILL_CONNECT is refused.
                if (expectConnect != (request.tag() == TLV.Tag.TILL_CONNECT)) {
                    throw new InvalidObjectException("First message must be "
                            + "TILL_CONNECT (and only the first)");
                }
                switch (request.tag()) {
                case TILL_CONNECT:
                    TLV cookie = request.get(TLV.Tag.TILL_COOKIE);
                    TLV deviceID = request.get(TLV.Tag.TILL_DEVICE_ID);
                    if (cookie == null)
                        throw new InvalidObjectException("TILL_COOKIE param missing");
                    // Adopted only once the checks pass, so closing a refused connection leaves
                    // another link's ClientInfo alone.
                    ClientInfo info = clientMap.get(cookie.stringValue());
                    if (deviceID == null)
                        throw new InvalidObjectException("TILL_DEVICE_ID param missing");
                    // Also covers a handshake that arrives after the 10 s deadline, reported the
                    // same way as an unknown cookie.
                    if (info == null || expectConnectBefore < System.currentTimeMillis()) {
                        throw new InvalidObjectException(addr + " offered an invalid cookie");
                    } else if (!addr.equals(info.addr) || !deviceID.stringValue().equals(info.remoteID)) {
                        throw new InvalidObjectException(addr + " is not authorized to connect");
                    } else if (info.handler != null) {
                        throw new InvalidObjectException(addr + " already connected");
                    }
                    clientInfo = info;
                    clientInfo.handler = this;

                    TLV signedResponse = request.get(TLV.Tag.TILL_P2P_RESPONSE);
                    TLV challenge = request.get(TLV.Tag.TILL_P2P_CHALLENGE);
                    // With a shared secret, the request must carry the HMAC of the cookie, the
                    // same proof connectAsClient sends.
                    if (clientInfo.hmac != null && (signedResponse == null ||
                            !Arrays.equals(signedResponse.binValue(),
                                    clientInfo.hmac.doFinal(clientInfo.cookie.getBytes(IOUtils.utf8))))) {
                        throw new InvalidObjectException(addr + " is not authorized to connect");
                    }
                    logger.info("Opened connection from device {}", clientInfo);
                    // A challenge is answered only when a secret is set; without one a plain ACK
                    // is sent.
                    if (clientInfo.hmac != null && challenge != null) {
                        sendResponse(requestID, new TLV(TLV.Tag.TILL_ACK,
                                new TLV(TLV.Tag.TILL_P2P_RESPONSE,
                                        clientInfo.hmac.doFinal(challenge.binValue()))));
                    } else {
                        sendResponse(requestID, new TLV(TLV.Tag.TILL_ACK));
                    }
                    // Timeout of 5 minutes once the handshake succeeds.
                    socket.setSoTimeout(5 * 60 * 1000); // Socket timeout once connected
                    expectConnect = false;
                    break;
                default:
                    queueAsyncRequest(requestID, request);
                    break;
                }
            } catch (InvalidObjectException e) {
                // The peer gets a NACK with the reason before the IOException is passed on to the
                // caller.
                sendResponse(requestID, new TLV(TLV.Tag.TILL_NACK, new TLV(TLV.Tag.TILL_ERROR_MESSAGE, e.getMessage())));
                throw new IOException("Refusing request " + request + ": " + e.getMessage());
            }
        }
    }

    private class ClientInfo {
        private ClientHandler handler;
        private final InetAddress addr;
        private final String remoteID;
        private final String cookie;

        private Mac hmac;

        /**
         * A secret builds an HMAC-SHA256 Mac that both signs and verifies for this link; without
         * one, hmac stays null and no proof is asked for.
         */
        public ClientInfo(InetAddress addr, String cookie, String deviceID, byte[] secret) {
            this.addr = addr;
            this.cookie = cookie;
            this.remoteID = deviceID;
            if (secret != null) {
                try {
                    SecretKeySpec key = new SecretKeySpec(secret, "HmacSHA256");
                    hmac = Mac.getInstance(key.getAlgorithm());
                    hmac.init(key);
                } catch (GeneralSecurityException e) {
                    throw new UnsupportedOperationException(e);
                }
            }
        }

        /**
         * Synchronized so concurrent closes see one handler; clearing it before closing stops the
         * recursion with ClientHandler.close.
         */
        public synchronized void close() {
            ClientHandler handler = this.handler;
            clientMap.remove(cookie);
            this.handler = null;
            if (handler != null) {
                handler.close();
            }
        }

        @Override
        public String toString() {
            try {
                // Adds the TLS peer principal when the socket is secured; if the peer is
                // unverified, falls back to the plain form.
                if (this.handler != null && this.handler.socket instanceof SSLSocket) {
                    return String.format(Locale.ROOT, "[%s->%s %s@%s (%s)]", deviceID, remoteID,
                            cookie, addr, ((SSLSocket) this.handler.socket).getSession().getPeerPrincipal());
                }
            } catch (SSLPeerUnverifiedException e) {
            }
            return String.format(Locale.ROOT, "[%s->%s %s@%s]", deviceID, remoteID, cookie, addr);
        }
    }
}
