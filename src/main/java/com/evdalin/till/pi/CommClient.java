/*
 * Runs the device side of a till link: a UDP listener answers ping requests with the command
 * handler's ping entry, and on a connect request it dials back to the sender over TCP, optionally
 * wrapped in TLS. It then performs a connect handshake and hands the connection to the command
 * handler. At most one TCP connection exists at a time; the UDP handler holds it in a field
 * guarded by locking on the handler object, and each connection clears that field when it closes.
 * Once connected, a keep-alive loop pings the peer, and incoming requests are dispatched to the
 * command handler. loadSSLKeys must run before start, because start reports the security state and
 * secure connect requests need the socket factory.
 */
package com.evdalin.till.pi;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommClient extends Comm {
    private static final Logger logger = LoggerFactory.getLogger(CommClient.class);

    /**
     * Null until loadSSLKeys succeeds; while null, secure connect requests fail with "No SSL/TLS
     * keys installed" and start reports the handler as not secure.
     */
    private SSLSocketFactory sslSocketFactory;
    private final AbstractCommandHandler commandHandler;

    private final UDPHandler udpHandler;

    public CommClient(ExecutorService executor, AbstractCommandHandler commandHandler,
            InetAddress bcast) throws IOException {
        super(executor);
        this.commandHandler = commandHandler;

        if (bcast == null)
            bcast = InetAddress.getByAddress(new byte[] {127,0,0,1});
        udpHandler = new UDPHandler(bcast, CLIENT_PORT) {

            // The single current TCP connection, or null; read and written only while holding the
            // lock on udpHandler.
            private ClientTCPConnection clientConnection;

            @Override
            public void close() {
                try {
                    // The field is copied under the lock and closed outside it, so the lock is not
                    // held across the connection's own close.
                    ClientTCPConnection conn;
                    synchronized (udpHandler) {
                         conn = clientConnection;
                    }
                    if (conn != null)
                        conn.close();
                } finally {
                    // The UDP listener is closed even if closing the connection throws.
                    super.close();
                }
            }

            @Override
            public void handleRequest(int id, UDPMessage req) throws IOException {
                boolean secure;
                switch (req.tlv.tag()) {
                case TILL_PING:
                    sendResponse(req.addr, req.port, id,
                                 new TLV(TLV.Tag.TILL_ACK, commandHandler.pingEntry()));
                    return;
                case TILL_CONNECT:
                    ClientTCPConnection connection = null;
                    try {
                        // A missing secure-connection number counts as 0, i.e. an unsecured
                        // request.
                        secure = (req.tlv.getNum(TLV.Tag.TILL_SECURE_CONNECTION, 0) != 0);

                        // The check for an existing connection, the socket creation and the field
                        // assignment share one lock, so two concurrent connect requests cannot
                        // both install a connection.
                        synchronized (udpHandler) {
                            if (clientConnection != null)
                                throw new IOException("Already connected");

                            // Unsecured connections are only allowed to a loopback address
                            if (!secure && !InetAddress.getByName(req.addr).isLoopbackAddress())
                                throw new IOException("Refusing unsecure connection to " + req.addr);

                            if (secure && sslSocketFactory == null)
                                throw new IOException("No SSL/TLS keys installed");

                            logger.info("Trying to connect to {} on port {}", req.addr, req.port);
                            Socket s = new Socket(req.addr, req.port);
                            if (secure)
                                s = secureSocket(s, sslSocketFactory, true);
                            // The override clears the shared field only if it still points at this
                            // connection, so closing a stale connection never drops a newer one.
                            clientConnection = connection = new ClientTCPConnection(s) {
                                @Override
                                public void close() {
                                    try {
                                        super.close();
                                    } finally {
                                        synchronized (udpHandler) {
                                            if (clientConnection == this)
                                                clientConnection = null;
                                        }
                                    }
                                }
                            };
                            // Started before the handshake, since sendMessage below waits up to
                            // 5000 ms for the peer's reply on this connection.
                            connection.run(CommClient.this.executor);
                        }

                        // Send the connection request on the TCP connection and wait for response
                        TLV conResponse =
                                connection.sendMessage(new TLV(TLV.Tag.TILL_CONNECT,
                                                             new TLV(TLV.Tag.TILL_COOKIE, req.tlv.getString(TLV.Tag.TILL_COOKIE, "")),
                                                             new TLV(TLV.Tag.TILL_DEVICE_ID, commandHandler.id())), 5000);
                        // Any reply other than an ACK fails the connect; its error message, or an
                        // empty string, becomes the IOException text and so the NACK sent to the
                        // agent.
                        if (conResponse.tag() != TLV.Tag.TILL_ACK) {
                            throw new IOException(conResponse.getString(TLV.Tag.TILL_ERROR_MESSAGE, ""));
                        }

                        logger.info("Connected to {} on port {}", req.addr, req.port);

                        // Open the communication now when the response is received
                        commandHandler.open(req.tlv.getString(TLV.Tag.TILL_DEVICE_ID, ""),
                                            secure, connection);

                        // Send response to the agent
                        sendResponse(req.addr, req.port, id, new TLV(TLV.Tag.TILL_ACK));

                        // Ready to send/receive messages
                        connection.startLinkLoop(CommClient.this.executor);
                    } catch (IOException e) {
                        // The connection that this request opened is dropped, so a later request can connect.
                        if (connection != null)
                            connection.close();
                        logger.error("Failed to connect to {} on port {}: {}",
                                     req.addr, req.port, e.getMessage());
                        sendResponse(req.addr, req.port, id,
                                     new TLV(TLV.Tag.TILL_NACK, new TLV(TLV.Tag.TILL_ERROR_MESSAGE, e.getMessage())));
                    }
                    return;
                default:
                    // Unknown UDP tags get a NACK naming the tag instead of being dropped
                    // silently.
                    logger.warn("UDP handler got unknown request: {}", req.tlv .tag());
                    sendResponse(req.addr, req.port, id,
                                 new TLV(TLV.Tag.TILL_NACK, new TLV(TLV.Tag.TILL_ERROR_MESSAGE,
                                                        "Unknown command " + req.tlv.tag())));
                }
            }

        };

    }

    /**
     * TCP connection to the agent that also lets the command handler send commands back over the
     * same link through executeCommand.
     */
    class ClientTCPConnection extends TCPConnection implements AbstractCommandHandler.CommandExecutor {
        private Future<?> linkLoop;

        public ClientTCPConnection(Socket s) {
            super(s);
        }

        @Override
        public synchronized void close() {
            commandHandler.close();
            super.close();
            // linkLoop is still null when the connection closes before startLinkLoop ran, e.g.
            // after a failed handshake.
            if (linkLoop != null && !linkLoop.isDone())
                linkLoop.cancel(true);
        }

        public void startLinkLoop(ExecutorService executor) {
            // Every 10 s a ping carrying the handler's ping entry must be answered within 5 s; a
            // timeout or I/O error closes the connection.
            linkLoop = execute(executor, (cancel) -> {
                logger.info("Monitoring connection to {}", addr);
                try {
                    while (!cancel.isCancelled()) {
                        Thread.sleep(10000);
                        sendMessage(new TLV(TLV.Tag.TILL_PING, commandHandler.pingEntry()), 5000);
                    }
                } catch (TimeoutException e) {
                    logger.warn("Keep-alive loop timed out; closing");
                    close();
                } catch (IOException e) {
                    logger.warn("I/O Exception in keep-alive loop; closing", e);
                    close();
                } catch (InterruptedException e) {
                    // Cancelling with interruption from close lands here, so close is not called
                    // again.
                    logger.info("InterruptedException in keep-alive loop; closing");
                } finally {
                    logger.info("Stopped monitoring connection to {}", addr);
                }
            });
        }

        @Override
        protected void handleRequest(int id, TLV req) throws IOException {
            // -1 is passed as the command timeout for every incoming request.
            int timeoutMs = -1;
            // A disconnect is answered on this thread before the RuntimeException is thrown, so
            // the reply goes out first.
            if (req.tag() == TLV.Tag.TILL_DISCONNECT) {
                sendResponse(id, commandHandler.handleCommand(req, timeoutMs));
                throw new RuntimeException("Disconnected");
            } else {
                // Other requests run on the executor so this call returns without waiting for the
                // command; failures to build or send the response are only logged.
                CommClient.this.executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendResponse(id, commandHandler.handleCommand(req, timeoutMs));
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.warn("Failed to send {} response: {}", req.tag(), e.getMessage());
                        }
                    }
                });
            }
        }

        @Override
        public TLV executeCommand(TLV command, int timeout) throws IOException {
            // Commands from the handler go to the agent as requests on this connection and wait up
            // to timeout for its reply.
            return sendMessage(command, timeout);
        }
    }

    /**
     * Load a SSL/TLS PKCS12 key store with client certificate.
     */
    public void loadSSLKeys(InputStream keyStore, char[] password) throws IOException {
        try {
            KeyStore clientStore = KeyStore.getInstance("PKCS12");
            // The same PKCS12 store serves both as key store for the client certificate and as
            // trust store.
            clientStore.load(keyStore, password);
            for (X509Certificate c : getKeyStoreCerts(clientStore).values())
                logger.info("SSL/TLS Key Store client certificate {} [{}]",
                            c.getSubjectX500Principal(), c.getSerialNumber().toString(16));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(clientStore, password);
            // The server must present a certificate that chains to a certificate in this key store.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(clientStore);

            SSLContext sc;
            try {
                // Prefers TLSv1.2, falling back to TLSv1 where the runtime lacks it.
                sc = SSLContext.getInstance("TLSv1.2");
            } catch (NoSuchAlgorithmException e) {
                sc = SSLContext.getInstance("TLSv1");
            }
            sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // Assigned only after full initialisation, so any security failure leaves the previous
            // factory in place and surfaces as an IOException.
            sslSocketFactory = sc.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void start() {
        // Whether keys are loaded is reported to the handler here, so keys loaded after start are
        // not reflected until the next start.
        commandHandler.setSecure(sslSocketFactory != null);
        udpHandler.run(executor);
    }

    public boolean isStarted() {
        return udpHandler.isRunning();
    }

    public void stop() {
        commandHandler.setSecure(false);
        udpHandler.close();
    }

}
