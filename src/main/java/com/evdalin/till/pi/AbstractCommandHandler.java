package com.evdalin.till.pi;

import com.evdalin.util.CodeUtils;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A device with services, served either as a virtual device inside the app (CommDelegate) or to a
 * remote server (CommClient). A session opens with open() and ends with close(). Commands carry
 * the TILL_SERVICE_ID of the service they are for; what the services send while the device is
 * virtual waits in a queue for pollRequest() and is answered through offerResponse(). Failures
 * come back as a TILL_NACK with TILL_ERROR_CODE and TILL_ERROR_MESSAGE.
 */
public abstract class AbstractCommandHandler {
    private static final Logger logger = LoggerFactory.getLogger(AbstractCommandHandler.class);

    /** The device type, sent as TILL_DEVICE_TYPE. */
    public enum Type { PRINTER, TERMINAL, BLUETOOTH, USB }

    public enum CommandError { GENERAL_ERROR, DEVICE_BUSY, SERVICE_ERROR }

    public interface CommandExecutor {
        TLV executeCommand(TLV command, int timeout) throws IOException;
    }

    /** A refused command; errorCode is the code as the protocol sends it, e.g. "device-busy". */
    public static class CommandException extends IOException {
        private static final long serialVersionUID = 3360741553342427771L;

        public final String errorCode;

        public CommandException(Enum<?> code, String message) {
            super(message);
            // Only the string form is kept, so hasErrorCode() matches any enum constant with the
            // same string form.
            errorCode = CodeUtils.enumToString(code);
        }

        public CommandException(Enum<?> code, String message, Throwable cause) {
            super(message, cause);
            errorCode = CodeUtils.enumToString(code);
        }

        public boolean hasErrorCode(Enum<?> code) {
            return errorCode.equals(CodeUtils.enumToString(code));
        }
    }

    /** One function of the device: a serial port, a HID device, a terminal or a cash drawer. */
    public static abstract class Service {
        public enum Type { SERIAL, HID, TERM, CASHDRAWER }

        public enum Hint { PRINTER, VFD, SCANNER, SCALE, MSR, VIVA_WALLET, SOLRALIO }

        protected final String id;
        protected final String name;
        protected final Type type;
        protected EnumSet<Hint> hint;

        protected Service(String id, String name, Type type, EnumSet<Hint> hints) {
            this.id = id;
            this.name = name;
            this.type = type;
            // The hints are copied, so later changes to the caller's set don't reach the service.
            // EnumSet.copyOf of an EnumSet also works when the set is empty, and null gives an
            // empty set.
            this.hint = hints != null ? EnumSet.copyOf(hints) : EnumSet.noneOf(Hint.class);
        }

        public String id() {
            return id;
        }

        /** Called when a session with the handler opens. */
        public void open(AbstractCommandHandler handler) throws IOException {
        }

        public void close() throws IOException {
        }

        /** Property set and get; null for a command that the service doesn't know. */
        public TLV handleCommand(TLV command, int timeoutMs) throws IOException {
            List<TLV> result = new ArrayList<>();
            switch (command.tag()) {
            case TILL_PROP_SET:
                // The TILL_SERVICE_ID entry is the routing key, not a property, so it is skipped.
                // The ACK lists one result for each other entry, in request order.
                for (TLV prop : command.listValue())
                    if (prop.tag() != TLV.Tag.TILL_SERVICE_ID)
                        result.add(setProp(prop));
                return new TLV(TLV.Tag.TILL_ACK, result);
            case TILL_PROP_GET:
                for (TLV prop : command.listValue())
                    if (prop.tag() != TLV.Tag.TILL_SERVICE_ID)
                        result.add(getProp(prop.tag()));
                return new TLV(TLV.Tag.TILL_ACK, result);
            default:
                return null;
            }
        }

        /** Sets a property and returns its resulting value. */
        protected TLV setProp(TLV prop) throws IOException {
            throw new CommandException(CommandError.GENERAL_ERROR, "Service " + id + " has no property " + prop.tag());
        }

        /** The property's value, or null if the service has none. */
        protected TLV getProp(TLV.Tag tag) throws IOException {
            return null;
        }

        /**
         * Order on the wire: ID, type, name, then one TILL_SERVICE_HINT per hint in enum
         * declaration order.
         */
        private TLV describe() {
            List<TLV> tlvs = new ArrayList<>();
            tlvs.add(new TLV(TLV.Tag.TILL_SERVICE_ID, id));
            tlvs.add(new TLV(TLV.Tag.TILL_SERVICE_TYPE, CodeUtils.enumToString(type)));
            tlvs.add(new TLV(TLV.Tag.TILL_SERVICE_NAME, name));
            for (Hint h : hint)
                tlvs.add(new TLV(TLV.Tag.TILL_SERVICE_HINT, CodeUtils.enumToString(h)));
            return new TLV(TLV.Tag.TILL_SERVICE, tlvs);
        }

        @Override
        public String toString() {
            return String.format("[%s %s \"%s\"]", getClass().getSimpleName(), id, name);
        }
    }

    private final String id;
    protected String name;
    protected String model;
    protected String version;
    private final Type type;
    protected volatile boolean isUnavailable;
    private volatile boolean secure;

    /**
     * Insertion order is kept, so TILL_ENUM_SERVICES lists services in the order they were added.
     * Every access holds the lock on this map.
     */
    private final Map<String, Service> services = new LinkedHashMap<>();

    private volatile boolean opened;
    private volatile CommandExecutor executor;
    private final AtomicInteger requestCounter = new AtomicInteger();
    private final BlockingQueue<Comm.AsyncRequest<TLV>> requests = new LinkedBlockingQueue<>();
    private final Map<Integer, BlockingQueue<TLV>> responses = new ConcurrentHashMap<>();

    protected AbstractCommandHandler(String id, String name, Type type, String model, String version) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.model = model;
        this.version = version;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return String.format("[%s %s \"%s\"]", getClass().getSimpleName(), id, name);
    }

    /** Looks for the services that the device has now; the subclass passes what changed on. */
    protected void updateServices() {
    }

    /** Closes and drops the removed services (unknown IDs are passed over), then adds the new. */
    protected void updateServices(Collection<? extends Service> added, Collection<String> removedIds) {
        // Removed services are collected under the lock but closed after it is released, so a slow
        // close() doesn't hold up getService().
        List<Service> removed = new ArrayList<>();
        synchronized (services) {
            for (String serviceId : removedIds) {
                Service s = services.remove(serviceId);
                if (s != null) removed.add(s);
            }
            // Removal runs before put, so a service re-added under an ID that was just removed
            // takes that ID over.
            for (Service s : added)
                services.put(s.id(), s);
        }
        for (Service s : removed) {
            logger.info("{} removed service {}", this, s);
            closeQuietly(s);
        }
        for (Service s : added) {
            logger.info("{} added service {}", this, s);
            // During an open session a new service is opened at once; outside one, open() opens
            // all services later.
            if (opened)
                try {
                    s.open(this);
                } catch (IOException e) {
                    logger.warn("Failed to open service {}: {}", s, e.getMessage());
                }
        }
    }

    public Service getService(String serviceId) {
        synchronized (services) {
            return services.get(serviceId);
        }
    }

    /** The IDs of the registered services. */
    public Collection<String> getServices() {
        synchronized (services) {
            // A copy, so callers can iterate without holding the lock while services change.
            return new ArrayList<>(services.keySet());
        }
    }

    private List<Service> serviceList() {
        synchronized (services) {
            return new ArrayList<>(services.values());
        }
    }

    /**
     * Opens a session with the remote device; with an executor, what the services send goes to
     * it, else it waits for pollRequest(). A service that fails to open fails the open.
     */
    public void open(String remoteDeviceId, boolean secure, CommandExecutor executor) throws IOException {
        logger.info("{} opened by {}{}", this, remoteDeviceId, secure ? " (secure)" : "");
        this.executor = executor;
        opened = true;
        updateServices();
        // On any failure, unchecked exceptions included, the whole session is closed (and so are
        // the services already opened) before the exception is rethrown.
        try {
            for (Service s : serviceList())
                s.open(this);
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /** Ends the session and closes the services; closing again does nothing more. */
    public void close() {
        if (!opened)
            return;
        opened = false;
        // With the executor cleared and opened false, executeCommand() now fails with "not
        // connected".
        executor = null;
        for (Service s : serviceList())
            closeQuietly(s);
        // Requests still queued are dropped. A service still waiting in executeCommand() gets no
        // reply and ends with a timeout.
        requests.clear();
        responses.clear();
        logger.info("{} closed", this);
    }

    private void closeQuietly(Service s) {
        try {
            s.close();
        } catch (Exception e) {
            logger.warn("Failed to close service {}: {}", s, e.getMessage());
        }
    }

    private void checkOpen() throws EOFException {
        if (!opened)
            throw new EOFException("Device " + id + " is not connected");
    }

    /** Runs a command of the remote device; throws EOFException only when no session is open. */
    public TLV handleCommand(TLV command, int timeoutMs) throws IOException {
        // Outside the try block, so a closed session comes out as EOFException and not as a NACK.
        checkOpen();
        try {
            switch (command.tag()) {
            case TILL_ENUM_SERVICES:
                // The service list is refreshed before every enumeration.
                updateServices();
                List<TLV> entries = new ArrayList<>();
                for (Service s : serviceList())
                    entries.add(s.describe());
                return new TLV(TLV.Tag.TILL_ACK, entries);
            case TILL_DISCONNECT:
                // The session closes, yet the ACK is still returned to the caller.
                close();
                return new TLV(TLV.Tag.TILL_ACK);
            case TILL_PING:
                return new TLV(TLV.Tag.TILL_ACK, pingEntry());
            default:
                // Every other command is routed by its TILL_SERVICE_ID. A missing ID, an unknown
                // service, or a service that returns null all give a general-error NACK.
                String serviceId = command.getString(TLV.Tag.TILL_SERVICE_ID, null);
                Service service = serviceId != null ? getService(serviceId) : null;
                if (service == null)
                    throw new CommandException(CommandError.GENERAL_ERROR,
                            serviceId == null ? "No service ID in " + command.tag() : "Unknown service " + serviceId);
                TLV result = service.handleCommand(command, timeoutMs);
                if (result == null)
                    throw new CommandException(CommandError.GENERAL_ERROR,
                            "Service " + serviceId + " does not handle " + command.tag());
                return result;
            }
        } catch (Exception e) {
            logger.warn("{} failed {}: {}", this, command.tag(), e.toString());
            return new TLV(TLV.Tag.TILL_NACK,
                    new TLV(TLV.Tag.TILL_ERROR_MESSAGE, String.valueOf(e.getMessage())),
                    new TLV(TLV.Tag.TILL_ERROR_CODE, e instanceof CommandException
                            ? ((CommandException) e).errorCode : CodeUtils.enumToString(CommandError.GENERAL_ERROR)));
        }
    }

    /**
     * Sends a command from a service to the remote device. With a timeout of 0 or less nothing is
     * waited for and null is returned; else the reply, or Comm.TimeoutException.
     */
    public TLV executeCommand(TLV command, int timeoutMs) throws IOException {
        // Read once: close() may clear the volatile field between the check and the call.
        CommandExecutor executor = this.executor;
        if (executor != null)
            return executor.executeCommand(command, timeoutMs);
        if (!opened)
            throw new IOException("Device " + id + " is not connected");
        int requestId = requestCounter.incrementAndGet();
        // Room for one reply only: a second response to the same request fails its offer and is
        // dropped.
        BlockingQueue<TLV> reply = new ArrayBlockingQueue<>(1);
        // Fire-and-forget requests get no reply slot, so any answer to them is dropped. The slot
        // is put in place before the request is queued, so an answer that comes at once still
        // finds it.
        if (timeoutMs > 0)
            responses.put(requestId, reply);
        try {
            requests.add(new Comm.AsyncRequest<>(requestId, command));
            if (timeoutMs <= 0)
                return null;
            TLV response = reply.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (response == null)
                throw new Comm.TimeoutException("No response to " + command.tag() + " within " + timeoutMs + " ms");
            return response;
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller before the interrupt is reported as a
            // timeout.
            Thread.currentThread().interrupt();
            throw new Comm.TimeoutException("Interrupted while waiting for response to " + command.tag());
        } finally {
            // Runs on every exit, so a late answer finds no slot and is dropped instead of
            // building up.
            responses.remove(requestId);
        }
    }

    /** The next request that the services sent, or null if none comes within the timeout. */
    public Comm.AsyncRequest<TLV> pollRequest(int timeoutMs) throws IOException {
        checkOpen();
        try {
            // With a timeout of 0 or less this returns at once, null if nothing is queued.
            return requests.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Answers a polled request; an answer that no one waits for any more is dropped. */
    public void offerResponse(int requestId, TLV response) throws IOException {
        checkOpen();
        BlockingQueue<TLV> reply = responses.get(requestId);
        if (reply == null || !reply.offer(response))
            logger.debug("{} dropped response to request {}", this, requestId);
    }

    public Future<List<TLV>> handlePing(ExecutorService executor, int timeoutMs) {
        return CompletableFuture.completedFuture(pingEntry());
    }

    /** The device's entry in a ping reply, made anew each time. */
    public List<TLV> pingEntry() {
        List<TLV> entry = new ArrayList<>();
        entry.add(new TLV(TLV.Tag.TILL_DEVICE,
                new TLV(TLV.Tag.TILL_DEVICE_ID, id),
                new TLV(TLV.Tag.TILL_DEVICE_TYPE, CodeUtils.enumToString(type)),
                name != null ? new TLV(TLV.Tag.TILL_DEVICE_NAME, name) : null,
                model != null ? new TLV(TLV.Tag.TILL_DEVICE_MODEL, model) : null,
                version != null ? new TLV(TLV.Tag.TILL_DEVICE_VERSION, version) : null,
                new TLV(TLV.Tag.TILL_SECURE_CONNECTION, secure ? 1L : 0L),
                new TLV(TLV.Tag.TILL_UNAVAILABLE, isUnavailable ? 1L : 0L)));
        return entry;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
