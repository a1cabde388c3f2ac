/*
 * Frames TLV messages into checksummed packets and exchanges them as requests and responses over
 * TCP or SSL streams and over UDP datagrams, including broadcast discovery. Each transport starts
 * a receiver task with run(executor), which decodes incoming packets and passes requests to the
 * abstract handleRequest and responses to offerResponse. A sender first creates a response ID,
 * which opens a queue for that ID, then writes the request and blocks in handleResponse until a
 * matching response lands in that queue or the timeout passes, and finally releases the ID.
 * Responses that arrive for an ID with no open queue are logged and dropped. close() cancels the
 * receiver task and then closes the socket.
 */
package com.evdalin.till.pi;

import com.evdalin.util.ByteUtils;
import com.evdalin.util.IOUtils;

import java.util.concurrent.ConcurrentHashMap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Comm {

    /**
     * Stores the given executor in the protected executor field; the nested transports do not read
     * it and instead receive an executor as the argument of their run methods.
     */
    public Comm(ExecutorService executor) {
        this.executor = executor;
    }


    //
    // Exceptions
    //

    public static class UnknownClientException extends IOException {
        private static final long serialVersionUID = -5615016789823172640L;

        public UnknownClientException(String reason) {
            super(reason);
        }
    }

    /**
     * {@code TimeoutException} is thrown by <code>sendXXX</code> methods on this class,
     * when there is a send request and the destination did not respond to it within
     * the given timeout.
     */
    public static class TimeoutException extends IOException {
        private static final long serialVersionUID = -1145160033687106391L;

        public TimeoutException(String reason) {
            super(reason);
        }
    }

    public static class ConnectFailedException extends IOException {
        private static final long serialVersionUID = -8935864744138726558L;

        /**
         * Set from the constructor's data argument and kept public so a caller that catches the
         * exception can read the TLV passed with the failure; it is null if null was passed.
         */
        public TLV response;

        public ConnectFailedException(String reason, TLV data) {
            super(reason);
            response = data;
        }
    }

    /**
     * Base port for this protocol; CLIENT_PORT is one higher, 53281.
     */
    public static final int SERVER_PORT = 53280;

    public static final int CLIENT_PORT = SERVER_PORT + 1;

    /**
     * Milliseconds; TCPServer sets it as the read timeout of every accepted socket, so a read on
     * that socket that waits longer than 10 seconds throws SocketTimeoutException, an IOException,
     * instead of blocking forever.
     */
    public static final int CONNECT_TIMEOUT = 10_000;

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(Comm.class);

    protected ExecutorService executor;

    /**
     * Pairs a decoded TLV with the sender's textual address and port; UDPHandler.run builds one
     * per received datagram, which gives a handler what sendResponse(host, port, ...) needs to
     * reply to that sender.
     */
    public static class UDPMessage {
        public String addr;
        public int port;
        public TLV tlv;

        public UDPMessage(String addr, int port, TLV tlv) {
            this.addr = addr;
            this.port = port;
            this.tlv = tlv;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "[UDPMessage %s %d %s]", addr, port, tlv);
        }
    }

    /**
     * Couples a packet ID with its message so a request can be queued by queueAsyncRequest and
     * later answered under the same ID.
     */
    public static class AsyncRequest<Message> {

        public AsyncRequest(int id, Message message) {
            this.id = id;
            this.message = message;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "[AsyncRequest %d %s]", id, message);
        }

        public int id;

        public Message message;
    }

    //
    // Static helpers
    //

    protected static Map<String, X509Certificate> getKeyStoreCerts(KeyStore store) throws GeneralSecurityException {
        // Keys each certificate by its subject X.500 name string, so when two aliases hold
        // certificates with the same subject, the one enumerated later replaces the earlier; the
        // cast requires every entry to be an X509Certificate.
        Map<String, X509Certificate> map = new HashMap<>();
        for (Enumeration<String> keyns = store.aliases(); keyns.hasMoreElements();) {
            X509Certificate cert = (X509Certificate) store.getCertificate(keyns.nextElement());
            map.put(cert.getSubjectX500Principal().toString(), cert);
        }
        return map;
    }

    // throws IOException, SSLException (which is IOException)
    protected static SSLSocket secureSocket(Socket bare, SSLSocketFactory factory, boolean clientMode) throws IOException {
        // Layers SSL over an already connected socket, reusing its remote host and port, with
        // autoClose true so closing the SSL socket also closes the bare one. In server mode
        // (clientMode false) a client certificate is required. The handshake is started here so
        // failures reach the caller at once; on any IOException the bare socket is closed before
        // rethrowing, so the caller is not left holding the underlying connection.
        SSLSocket ssl = null;
        try {
            ssl = (SSLSocket) factory.createSocket(bare, bare.getInetAddress().getHostAddress(), bare.getPort(), true);
            ssl.setUseClientMode(clientMode);
            ssl.setNeedClientAuth(!clientMode);
            ssl.startHandshake();
            return ssl;
        } catch (IOException e) {
            try {
                bare.close();
            } catch (IOException ec) {
            }
            throw e;
        }
    }

    /**
     * Runs runner on the executor and also hands it the Future of its own task, which the runner
     * polls for cancellation. That Future exists only after submit returns, so the task first
     * blocks on take() of a SynchronousQueue until the calling thread puts the Future in; the
     * Future returned here is the same object the runner receives.
     */
    protected static Future<Void> execute(ExecutorService executor, Consumer<Future<Void>> runner) {
        final SynchronousQueue<Future<Void>> future = new SynchronousQueue<Future<Void>>();
        final Future<Void> runnerFuture = executor.submit(() -> {
            runner.accept(future.take());
            return null;
        });
        try {
            future.put(runnerFuture);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return runnerFuture;
    }

    //
    // PIConnection (TCP or SSL) client abstract class
    //

    static abstract class TCPConnection extends PIConnection<TLV> implements Closeable  {

        /**
         * Records the peer address and a mode label, SSL/TLS when the socket is an SSLSocket and
         * TCP otherwise, used in log lines and timeout messages.
         */
        public TCPConnection(Socket connection) {
            socket = connection;
            addr = socket.getInetAddress();
            mode = connection instanceof SSLSocket ? "SSL/TLS" : "TCP";
        }

        /**
         * True only while a receiver task started by run exists and has neither completed nor been
         * cancelled.
         */
        public synchronized boolean isRunning() {
            Future<?> socket = receiverTask;
            return socket != null && !socket.isDone();
        }

        /**
         * Cancelling with interrupt marks the receiver loop to stop, but a blocking socket read
         * does not react to interruption, so closing the socket afterwards is what makes the
         * pending read fail and the loop end. The receiver's own finally block calls close again,
         * and closing an already closed socket has no further effect.
         */
        @Override
        public synchronized void close() {
            synchronized (this) {
                Future<?> socket = receiverTask;
                if (socket != null)
                    socket.cancel(true);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }

        /**
         * Uses a one-element array because the lambda cannot assign a local variable. The response
         * ID is created before the request is written so a reply that arrives immediately already
         * finds its queue. With timeout 0 or less, handleResponse waits for nothing and the method
         * returns null without throwing; with a positive timeout, a missing reply becomes a
         * TimeoutException. The ID is released in finally even when the write fails.
         */
        public TLV sendMessage(final TLV message, final int timeout) throws IOException {
            final TLV[] reply = new TLV[1];
            final int packetID = createResponseID();
            try {
                // Locking the socket keeps concurrent sendMessage and sendResponse calls from
                // interleaving bytes of different packets on the stream.
                synchronized (socket) {
                    writePacket(socket.getOutputStream(), PacketType.REQUEST, packetID, message);    // may throw
                }
                handleResponse(packetID, timeout, r -> reply[0] = r);
            } finally {
                releaseResponseID(packetID);
            }
            if (reply[0] == null && timeout > 0)
                throw new TimeoutException(mode + " client " + addr + " did not respond to command " + message.tag());
            return reply[0];
        }

        public void sendResponse(final int packetID, TLV message) throws IOException {
            synchronized (socket) {
                writePacket(socket.getOutputStream(), PacketType.RESPONSE, packetID, message);
            }
        }

        private void writePacket(OutputStream os, PacketType packetType, int packetID, TLV message) throws IOException {
            byte[] packetBuffer = toPacket(packetType, packetID, message);
            os.write(packetBuffer);
            os.flush();
        }

        /**
         * Starts the receiver on the executor; calling it while a previous receiver is still
         * running throws IllegalStateException. The loop reads one packet at a time, limited to
         * 0x10000 (65536) bytes, and dispatches it on the receiver thread, so a slow handleRequest
         * also delays the reading of responses. An EOFException is logged as a normal close; any
         * other IOException, including a malformed packet or a read timeout, ends the loop with an
         * error log, and the connection is closed in both cases.
         */
        public synchronized void run(ExecutorService executor) {
            if (isRunning())
                throw new IllegalStateException("Already running");
            receiverTask = execute(executor, (future) -> {
                try {
                    logger.info("Processing {} commands from {}", mode, addr);
                    for (InputStream is = socket.getInputStream(); !future.isCancelled();) {
                        PacketInfo packet = readPacket(is, 0x10000);
                        switch (packet.type) {
                            case REQUEST:
                                handleRequest(packet.id, packet.message);
                                break;
                            case RESPONSE:
                                offerResponse(packet.id, packet.message);
                                break;
                        }
                    }
                } catch (EOFException e) {
                    logger.info("{} closed {} connection", addr, mode);
                } catch (IOException e) {
                    logger.error("Failed to process {} command from {}: {},", mode, addr, e.getMessage());
                } finally {
                    logger.info("Stopped processing {} commands from {}", mode, addr);
                    close();
                }
            });
        }

        /**
         * Read single packet from stream and decode it.
         * @throws IOException
         */
        private PacketInfo readPacket(InputStream is, int maxTlvBytes) throws IOException {
            // Reads the fixed 12-byte header first because its last four bytes, big-endian, give
            // the length of the whole packet including header and 20-byte digest, so length minus
            // 12 more bytes complete it. For a 10-byte TLV the size is 12 + 10 + 20 = 42 and 30
            // more bytes are read. The range check rejects a size below 12 or above the limit
            // before reading on; a size from 12 to 31 passes here but fromPacket rejects it, and
            // that IllegalArgumentException is rethrown as IOException so the run loop ends the
            // connection.
            byte[] header = IOUtils.readBytes(is, 12);
            byte[] length = Arrays.copyOfRange(header, 8, 12);
            int length_i = ByteUtils.binToInt(length, true);
            if (length_i < 12 || length_i > maxTlvBytes)
                throw new IOException("Invalid length " + length_i + " from header " + ByteUtils.binToHex(header, '-'));
            else try {
                return fromPacket(ByteUtils.concat(header, IOUtils.readBytes(is, length_i - 12)));
            } catch (IllegalArgumentException e) {
                throw new IOException("Invalid packet: " + e.getMessage(), e);
            }
        }

        /**
         * Called on the receiver thread for each request; a reply sent through sendResponse with
         * the same packetID reaches the sender, whose wait matches responses by ID.
         */
        protected abstract void handleRequest(final int packetID, final TLV message) throws IOException;

        /**
         * Future of the receiver loop, assigned in run under the object lock; null until run is
         * first called.
         */
        protected Future<?> receiverTask;
        protected final Socket socket;
        protected final InetAddress addr;
        protected final String mode;
    }

    //
    // Abstract TCP server class
    //

    static abstract class TCPServer implements Closeable {

        /**
         * Creates the server socket unbound so SO_REUSEADDR can be set before bind, which is when
         * it takes effect; a null hostname binds to the wildcard address.
         */
        public TCPServer(InetAddress hostname, int port) throws IOException {
            tcpSocket = new ServerSocket();
            tcpSocket.setReuseAddress(true);
            tcpSocket.bind(new InetSocketAddress(hostname, port));
        }

        public synchronized boolean isRunning() {
            Future<?> socket = receiverTask;
            return socket != null && !socket.isDone();
        }

        @Override
        public synchronized void close() {
            synchronized (this) {
                Future<?> socket = receiverTask;
                if (socket != null)
                    socket.cancel(true);
            }
            // Closing the socket ends a blocked accept and frees the port.
            try {
                tcpSocket.close();
            } catch (IOException e) {
                // ignore
            }
        }

        /**
         * Accepts connections one at a time and calls handleConnection on the accepting thread, so
         * the next accept waits until that call returns. An IOException from accept or from
         * handleConnection is logged and the loop continues; cancellation is checked before each
         * accept, so the loop exits once close has cancelled the task.
         */
        public synchronized void run(ExecutorService executor) {
            if (isRunning())
                throw new IllegalStateException("Already running");
            receiverTask = execute(executor, (future) -> {
                logger.info("Listening for TCP connections on {}", tcpSocket.getLocalSocketAddress());
                try {
                    while (!future.isCancelled()) {
                        try {
                            Socket connection = tcpSocket.accept();
                            connection.setSoTimeout(CONNECT_TIMEOUT);
                            logger.info("TCP connection from {}", connection.getRemoteSocketAddress());
                            // The accepted socket is handed over to handleConnection; this loop
                            // does not close it, even when handleConnection throws.
                            handleConnection(connection);
                        } catch (IOException e) {
                            e.printStackTrace();
                            logger.error("Caught unexpected exception when accepting TCP connection: {}", e.getMessage());
                        }
                    }
                } finally {
                    logger.info("Stopped listening for TCP connections on {}", tcpSocket.getLocalSocketAddress());
                }
            });
        }

        protected abstract void handleConnection(final Socket tcpConnection) throws IOException;

        protected Future<?> receiverTask;
        protected ServerSocket tcpSocket;
    }

    //
    // UDP PIConnection protocol abstract class
    //

    static abstract class UDPHandler extends PIConnection<UDPMessage> implements Closeable {

        /**
         * Uses one port both to listen on and as the discovery target of broadcasts.
         */
        public UDPHandler(InetAddress hostname, int port) throws IOException {
            this(hostname, port, port);
        }

        public UDPHandler(InetAddress hostname, int listenPort, int discoveryPort) throws IOException {
            this.listenPort = listenPort;
            this.discoveryPort = discoveryPort;
            udpSocket = new DatagramSocket(null);
            udpSocket.setReuseAddress(true);
            udpSocket.setBroadcast(true);
            udpSocket.setSoTimeout(1000);
            udpSocket.bind(new InetSocketAddress(hostname, listenPort));
            localhost = InetAddress.getByAddress(new byte[] { (byte)127, (byte)0, (byte)0, (byte)1 });
            broadcast = InetAddress.getByAddress(new byte[] { (byte)255, (byte)255, (byte)255, (byte)255 });
        }

        public synchronized boolean isRunning() {
            Future<?> socket = receiverTask;
            return socket != null && !socket.isDone();
        }

        @Override
        public synchronized void close() {
            synchronized (this) {
                Future<?> socket = receiverTask;
                if (socket != null)
                    socket.cancel(true);
            }
            udpSocket.close();
        }

        /**
         * Sends one request under a single response ID to the IPv4 broadcast address of each
         * interface that is up, on discoveryPort and also on listenPort when the two differ, then
         * collects every response that arrives until the timeout ends. Only when no IPv4 broadcast
         * address was found does it fall back to 255.255.255.255. IOExceptions from building,
         * sending or waiting are logged at debug level and not rethrown, so the result holds
         * whatever replies came in, possibly none.
         */
        public UDPMessage[] broadcastUDPMessage(TLV message, final int timeout) throws IOException {
            List<UDPMessage> reply = new ArrayList<>();
            int packetID = createResponseID();
            try {
                byte[] packetBuffer = toPacket(PacketType.REQUEST, packetID, message);
                Enumeration<NetworkInterface> iNetInterfaces = NetworkInterface.getNetworkInterfaces();
                boolean hasIPV4 = false;
                while (iNetInterfaces.hasMoreElements()) {
                    NetworkInterface iNetInterface = iNetInterfaces.nextElement();
                    if (!iNetInterface.isUp())
                        continue;
                    for (InterfaceAddress iNetAddress : iNetInterface.getInterfaceAddresses()) {
                        InetAddress iNetBroadcast = iNetAddress.getBroadcast();
                        // getBroadcast returns null for IPv6 addresses, so the instanceof test
                        // skips them as well as any address without a broadcast.
                        if (iNetBroadcast instanceof java.net.Inet4Address) {
                            udpSocket.send(new DatagramPacket(packetBuffer, packetBuffer.length, iNetBroadcast, discoveryPort));
                            if (discoveryPort != listenPort)
                                udpSocket.send(new DatagramPacket(packetBuffer, packetBuffer.length, iNetBroadcast, listenPort));
                            hasIPV4 = true;
                        }
                    }
                }
                if (!hasIPV4) {
                    udpSocket.send(new DatagramPacket(packetBuffer, packetBuffer.length, broadcast, discoveryPort));
                    if (discoveryPort != listenPort)
                        udpSocket.send(new DatagramPacket(packetBuffer, packetBuffer.length, broadcast, listenPort));
                }
                // Also send to localhost, in case other PI client(s) runs on the same host
                udpSocket.send(new DatagramPacket(packetBuffer, packetBuffer.length, localhost, discoveryPort));
                // Handle all responses
                handleResponses(packetID, timeout, reply::add);
            } catch (IOException  e) {
                logger.debug("Ping IOException: {}", e.getMessage());
            } finally {
                releaseResponseID(packetID);
            }
            return reply.toArray(new UDPMessage[reply.size()]);
        }

        /**
         * Unicast counterpart of sendMessage with the same ID lifecycle and the same timeout rule:
         * null for a timeout of 0 or less, TimeoutException otherwise. Any response carrying the
         * ID is accepted, whatever address it came from.
         */
        public TLV sendUDPMessage(TLV message, final InetAddress host, final int port, final int timeout) throws IOException {
            final TLV[] reply = new TLV[1];
            final int packetID = createResponseID();
            try {
                byte[] packetBuffer = toPacket(PacketType.REQUEST, packetID, message);
                udpSocket.send(new DatagramPacket(packetBuffer, packetBuffer.length, host, port));
                handleResponse(packetID, timeout, imsg -> reply[0] = imsg.tlv);
            } finally {
                releaseResponseID(packetID);
            }
            if (reply[0] == null && timeout > 0) 
                throw new TimeoutException("UDP client " + host + " did not respond to command " + message.tag());
            return reply[0];
        }

        /**
         * host is usually the text address taken from a UDPMessage; a numeric address string is
         * parsed by getByName without a name lookup.
         */
        protected void sendResponse(String host, int port, final int packetID, TLV message) throws IOException {
            byte[] packetBuffer = toPacket(PacketType.RESPONSE, packetID, message);
            udpSocket.send(new DatagramPacket(packetBuffer, packetBuffer.length, InetAddress.getByName(host), port));
        }

        /**
         * Reuses one 65536-byte buffer for every datagram; fromPacket is given the received length
         * so bytes left from a longer earlier datagram are ignored, and it copies the slices it
         * keeps, so reuse does not alter earlier messages. Malformed datagrams are logged at debug
         * level and skipped; any other Throwable, including one from handleRequest, is logged and
         * the loop goes on.
         */
        public synchronized void run(ExecutorService executor) {
            if (isRunning())
                throw new IllegalStateException("Already running");
            receiverTask = execute(executor, (future) -> {
                final byte[] buffer = new byte[0x10000];
                logger.info("Listening for UDP requests on {}", udpSocket.getLocalSocketAddress());
                try {
                    while (!future.isCancelled()) {
                        try {
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            udpSocket.receive(packet);
                            PacketInfo info;
                            UDPMessage message = new UDPMessage(packet.getAddress().getHostAddress(), packet.getPort(), (info = fromPacket(buffer, packet.getLength())).message);
                            if (info.type == PacketType.REQUEST)
                                handleRequest(info.id, message);
                            else if (info.type == PacketType.RESPONSE)
                                offerResponse(info.id, message);
                        } catch (SocketTimeoutException e) {
                            // Lets the future to be checked
                        } catch (IllegalArgumentException | IOException e) {
                            logger.debug("Failed to process UDP message: {}", e.getMessage(), e);
                        } catch (Throwable e) {
                            logger.error("Caught unexpected exception when processing UDP packet: {}", e.getMessage(), e);
                        }
                    }
                } finally {
                    logger.info("Stopped listening for UDP requests on {}", udpSocket.getLocalSocketAddress());
                }
            });
        }

        protected abstract void handleRequest(final int packetID, final UDPMessage message) throws IOException;

        protected Future<?> receiverTask;
        protected int listenPort;
        protected int discoveryPort;
        protected DatagramSocket udpSocket;
        protected InetAddress localhost;
        protected InetAddress broadcast;
    }

    //
    // Base PIConnection Protocol class
    //

    private static class PIConnection<Message> {

        /**
         * The two packet kinds, told apart on the wire by their four magic bytes.
         */
        protected static enum PacketType {
            REQUEST,
            RESPONSE
        }

        /**
         * The digest is shared by all sends and receives of this connection, so toPacket and
         * fromPacket lock on it; if no provider offers SHA1, construction fails with
         * UnsupportedOperationException.
         */
        protected PIConnection() {
            try {
                sha1 = MessageDigest.getInstance("SHA1");
            } catch (NoSuchAlgorithmException e) {
                throw new UnsupportedOperationException(e);
            }
        }

        /**
         * IDs come from a per-instance counter starting at 1; after Integer.MAX_VALUE it wraps to
         * negative values, which stay distinct from live IDs unless about 4.3 billion are
         * outstanding. Each ID gets a queue of capacity 8, and offerResponse drops further
         * responses while 8 are unread.
         */
        protected int createResponseID() {
            int packetID = packetCounter.incrementAndGet();
            if (!responsesMap.containsKey(packetID))
                responsesMap.put(packetID, new ArrayBlockingQueue<Message>(8));
            return packetID;
        }

        /**
         * Never blocks: offer on a full queue simply drops the message, so the receiver thread
         * cannot stall on a slow waiter. Returns whether a queue was open for the ID; responses
         * for unknown or already released IDs are logged at debug level and discarded.
         */
        protected boolean offerResponse(int packetID, Message data) {
            BlockingQueue<Message> queue = responsesMap.get(packetID);
            if (queue != null) {
                queue.offer(data);
            } else {
                logger.debug("Got a response message of no interest with ID {}: {}", packetID, data);
            }
            return queue != null;
        }

        /**
         * Closes the window for replies to this ID; a response arriving afterwards is discarded by
         * offerResponse.
         */
        protected void releaseResponseID(int packetID) {
            responsesMap.remove(packetID);
        }

        protected static interface ResponseHandler<Message> {
            void handleResponse(Message message);
        }

        /**
         * Waits on the ID's queue for at most timeout milliseconds, recomputing the remaining time
         * on each pass, and hands at most one message to the handler on the calling thread,
         * returning true when it did. The ID must still be open, since after releaseResponseID the
         * lookup returns null and the poll throws NullPointerException. A null handler, a timeout
         * of 0 or less, or an interrupt (its flag restored) returns false without consuming
         * anything.
         */
        protected boolean handleResponse(final int packetID, final int timeout, final ResponseHandler<Message> response) {
            if (response != null)
                try {
                    long now = System.currentTimeMillis(), exit = now + timeout;
                    Message message = null;
                    while (now < exit && (null == (message = responsesMap.get(packetID).poll(exit - now, TimeUnit.MILLISECONDS))))
                        now = System.currentTimeMillis();
                    if (message != null) {
                        response.handleResponse(message);
                        return true;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            return false;
        }

        /**
         * Keeps handing messages to the handler, one per handleResponse call with the time still
         * left, until the deadline passes or a wait ends empty. For a 1000 ms timeout with replies
         * at 200 and 500 ms, both are handled and the third wait ends empty at the 1000 ms mark.
         */
        protected void handleResponses(int packetID, int timeout, ResponseHandler<Message> response) {
            long now = System.currentTimeMillis(), exit = now + timeout;
            while (now < exit && handleResponse(packetID, (int)(exit - now), response))
                now = System.currentTimeMillis();
        }

        /**
         * Adds a request to the 256-entry queue, waiting up to 100 ms for room; if the queue stays
         * full the request is dropped with an error log and no exception. An interrupt restores
         * the interrupt flag and surfaces as IOException.
         */
        protected void queueAsyncRequest(int packetID, Message message) throws IOException {
            try {
                if (!asyncRequestQueue.offer(new AsyncRequest<Message>(packetID, message), 100, TimeUnit.MILLISECONDS))
                    logger.error("No space left in request queue for message {}", message);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Failed to store incoming request: " + e.getMessage(), e);
            }
        }

        /**
         * Returns the oldest queued request, or null when none arrives within timeout milliseconds
         * or the thread is interrupted.
         */
        protected AsyncRequest<Message> pollAsyncRequest(int timeout) {
            try {
                return asyncRequestQueue.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }

        /**
         * Decoded fields of one packet, as produced by fromPacket.
         */
        protected static class PacketInfo {
            public PacketType type;
            public int id;
            public TLV message;

            @Override
            public String toString() {
                return String.format(Locale.ROOT, "[PacketInfo %s %d %s]", type, id, message);
            }
        }

        /**
         * A packet looks like this:
         *
         * -+-----------+---------------+------------+-------+---------------+-
         *  | MAGIC (4) | PACKET ID (4) |  SIZE (4)  |  TLV  |  SHA-1 (20)   |
         * -+-----------+---------------+------------+-------+---------------+-
         *
         *  SIZE is the length of the whole packet;
         *  fields are stored in network byte order (BE)
         */
        protected byte[] toPacket(PacketType packetType, int packetID, TLV message) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] tlv = message.toBytes();
            switch (packetType) {
                case REQUEST:
                    buffer.write(v1Request);
                    break;
                case RESPONSE:
                    buffer.write(v1Response);
                    break;
                default:
                    break;
            }
            buffer.write(ByteUtils.intToBin(packetID, true));
            // The size counts the whole packet: the 8 bytes already written for magic and ID, plus
            // the TLV, plus 4 for this field itself and the 20-byte digest; a 10-byte TLV gives 8
            // + 10 + 4 + 20 = 42.
            buffer.write(ByteUtils.intToBin(buffer.size() + tlv.length + 4 + sha1.getDigestLength(), true));
            buffer.write(tlv);
            // The digest covers magic, ID, size and TLV, everything written so far; digest() also
            // resets the shared MessageDigest, and the lock keeps another thread from mixing its
            // bytes in between.
            synchronized (sha1) {
                buffer.write(sha1.digest(buffer.toByteArray()));
            }
            return buffer.toByteArray();
        }

        protected PacketInfo fromPacket(byte[] packetBuffer) {
            return fromPacket(packetBuffer, packetBuffer.length);
        }

        /**
         * packetLength may be shorter than the array, which lets a reused receive buffer be
         * decoded. The minimum of 32 bytes (4 magic, 4 ID, 4 size, 20 digest) admits an empty TLV.
         * Checks run in order: magic, then the size field must equal packetLength exactly, then
         * the digest over all bytes before the last 20; each failure throws
         * IllegalArgumentException, and only a packet passing all three is parsed into a TLV.
         */
        protected PacketInfo fromPacket(byte[] packetBuffer, int packetLength) {
            PacketInfo result = new PacketInfo();
            if (packetLength < v1Request.length + 4 + 4 + sha1.getDigestLength()) {
                throw new IllegalArgumentException("Packet size is too small: " + packetLength);
            }
            byte[] magic = Arrays.copyOfRange(packetBuffer, 0, 4);
            byte[] packetID = Arrays.copyOfRange(packetBuffer, 4, 8);
            byte[] packetSize = Arrays.copyOfRange(packetBuffer, 8, 12);
            byte[] tlv = Arrays.copyOfRange(packetBuffer, 12, packetLength - sha1.getDigestLength());
            byte[] hash = Arrays.copyOfRange(packetBuffer, packetLength - sha1.getDigestLength(), packetLength);
            if (Arrays.equals(magic, v1Request)) {
                result.type = PacketType.REQUEST;
            } else if (Arrays.equals(magic, v1Response)) {
                result.type = PacketType.RESPONSE;
            } else {
                throw new IllegalArgumentException("Packet magic is invalid: " + ByteUtils.binToHex(magic));
            }
            result.id = ByteUtils.binToInt(packetID, true);
            if (ByteUtils.binToInt(packetSize, true) != packetLength) {
                throw new IllegalArgumentException(
                        String.format("Packet length is invalid: %d != %d", ByteUtils.binToInt(packetSize, true), packetLength));
            }
            synchronized (sha1) {
                // update followed by digest leaves the shared MessageDigest reset for its next
                // user, and the lock keeps concurrent toPacket calls from feeding it bytes in
                // between.
                sha1.update(packetBuffer, 0, packetLength - sha1.getDigestLength());
                byte[] computed = sha1.digest();
                if (!Arrays.equals(hash, computed)) {
                    throw new IllegalArgumentException(String.format("Packet checksum error: %s != %s", hash, computed));
                }
            }
            result.message = TLV.fromBytes(tlv);
            return result;
        }

        /**
         * Atomic packet counter
         */
        private final AtomicInteger packetCounter = new AtomicInteger();

        /**
         * PacketID to responses mapping
         */
        private final ConcurrentMap<Integer, BlockingQueue<Message>> responsesMap = new ConcurrentHashMap<>();

        /**
         * Asynchronous (no reply to be handled) requests are queued here
         */
        private final BlockingQueue<AsyncRequest<Message>> asyncRequestQueue
                = new ArrayBlockingQueue<>(256);

        /**
         * SHA-1 digest, to validate packets
         */
        private final MessageDigest sha1;

        //
        // Constants
        //

        private static final byte[] v1Request = new byte[] { 'q', 'L', 'L', 'Q' };

        /**
         * Request and response magic differ only in the last byte; fromPacket rejects any packet
         * that begins with neither.
         */
        private static final byte[] v1Response = new byte[] { 'q', 'L', 'L', 'S' };
    }
}
