/*
 * Wraps a server comm and adds virtual devices: command handlers registered under an address and
 * served in-process instead of over the network. Each per-address operation looks the address up
 * in the handler map and either calls the handler directly or forwards to the wrapped comm. UDP
 * polling and responses, client connects and the device ID go straight to the wrapped comm.
 * Discovery pings are answered both by the network broadcast and by each virtual device, merged
 * into one array.
 */
package com.evdalin.till.pi;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommDelegate extends AbstractCommServer {
    private static final Logger logger = LoggerFactory.getLogger(CommDelegate.class);

    /**
     * Synchronized map keyed by virtual address; iterating it must hold its lock, as
     * broadcastUDPMessage does.
     */
    private Map<String, AbstractCommandHandler> handlers =
            Collections.synchronizedMap(new HashMap<String, AbstractCommandHandler>());
    private AbstractCommServer comm;

    public CommDelegate(ExecutorService executor, CommServer comm) {
        super(executor);
        this.comm = comm;
    }

    public CommDelegate addVirtualDevice(String addr, AbstractCommandHandler handler) {
        // A null address falls back to the handler's own id; a duplicate address is rejected and
        // leaves the existing handler in place.
        if (addr == null)
            addr = handler.id();
        if (handlers.putIfAbsent(addr, handler) != null)
            throw new IllegalArgumentException("Virtual device address "+addr+" is already in use");
        logger.info("Added virtual device {}: {}", addr, handler);
        return this;
    }

    public Map<String, AbstractCommandHandler> getVirtualDevices() {
        // Read-only view that still reflects later additions and removals.
        return Collections.unmodifiableMap(handlers);
    }

    public CommDelegate removeVirtualDevice(String addr) {
        AbstractCommandHandler v = handlers.remove(addr);
        if (v == null)
            throw new IllegalArgumentException("Virtual device address "+addr+" not found");
        // The handler is closed after leaving the map, so lookups through the delegate no longer
        // reach it.
        v.close();
        logger.info("Removed virtual device {}: {}", addr, v);
        return this;
    }

    @Override
    public String deviceID() {
        return comm.deviceID();
    }

    @Override
    public Comm.UDPMessage[] broadcastUDPMessage(TLV req, int timeoutMs) throws IOException {
        Map<String, Future<List<TLV>>> discovers = new HashMap<>();
        // Virtual pings are launched before the network broadcast so they can run while it waits.
        if (req.tag() == TLV.Tag.TILL_PING)
            synchronized (handlers) {
                for (Map.Entry<String, AbstractCommandHandler> ent : handlers.entrySet())
                    discovers.put(ent.getKey(),
                                  ent.getValue().handlePing(executor, timeoutMs));
            }
        List<Comm.UDPMessage> uresp = new ArrayList<>(Arrays.asList(comm.broadcastUDPMessage(req, timeoutMs)));
        for (String addr : discovers.keySet()) {
            try {
                // Devices whose ping yields null or throws are left out; each reply uses port -1
                // and the virtual address.
                List<TLV> tlvs = discovers.get(addr).get();
                if (tlvs != null)
                    uresp.add(new Comm.UDPMessage(addr, -1, new TLV(TLV.Tag.TILL_ACK, tlvs)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {}
        }
        return uresp.toArray(new Comm.UDPMessage[uresp.size()]);
    }

    @Override
    public Comm.AsyncRequest<Comm.UDPMessage> pollUDPRequest(int timeoutMs) throws IOException {
        return comm.pollUDPRequest(timeoutMs);
    }

    @Override
    public void sendUDPResponse(String addr, int port, int index, TLV message) throws IOException {
        comm.sendUDPResponse(addr, port, index, message);
    }

    @Override
    public String connect(String addr, boolean secure, String deviceID, byte[] secret) throws IOException {
        AbstractCommandHandler v = handlers.get(addr);
        // A virtual device accepts a connect only when the requested device ID equals its id;
        // otherwise the address falls through to the wrapped comm.
        if (v != null && v.id().equals(deviceID)) {
            try {
                // Opened as unsecured with no command executor, naming the wrapped comm's device
                // ID as the peer.
                v.open(deviceID(), false, null);
                return addr;
            } catch (AbstractCommandHandler.CommandException e) {
                // The refusal message and the handler's error code travel in a NACK inside the
                // ConnectFailedException.
                throw new Comm.ConnectFailedException("Connection failed: "+addr+" refused to connect: "+e.getMessage(),
                                        new TLV(TLV.Tag.TILL_NACK, new TLV(TLV.Tag.TILL_ERROR_MESSAGE, e.getMessage()),
                                                               new TLV(TLV.Tag.TILL_ERROR_CODE, e.errorCode)));
            }
        }
        return comm.connect(addr, secure, deviceID, secret);
    }

    @Override
    public String connectAsClient(String addr, boolean secure, String cookie, String deviceID, byte[] secret) throws IOException {
        return comm.connectAsClient(addr, secure, cookie, deviceID, secret);
    }

    @Override
    public void disconnect(String addr) throws IOException {
        AbstractCommandHandler v = handlers.get(addr);
        // Disconnecting a virtual device closes its handler but keeps it registered.
        if (v == null)
            comm.disconnect(addr);
        else
            v.close();
    }

    @Override
    public TLV sendMessage(String addr, TLV req, int timeoutMs) throws IOException {
        AbstractCommandHandler v = handlers.get(addr);
        if (v == null)
            return comm.sendMessage(addr, req, timeoutMs);
        try {
            return v.handleCommand(req, timeoutMs);
        } catch (EOFException e) {
            throw new Comm.UnknownClientException("No client named "+addr);
        }
    }

    @Override
    public Comm.AsyncRequest<TLV> pollRequest(String addr, int timeoutMs) throws IOException {
        AbstractCommandHandler v = handlers.get(addr);
        if (v == null)
            return comm.pollRequest(addr, timeoutMs);
        try {
            return v.pollRequest(timeoutMs);
        } catch (EOFException e) {
            throw new Comm.UnknownClientException("No client named "+addr);
        }
    }

    @Override
    public void sendResponse(String addr, int index, TLV response) throws IOException {
        AbstractCommandHandler v = handlers.get(addr);
        if (v == null)
            comm.sendResponse(addr, index, response);
        else
            try {
                // Responses to a virtual device's requests are handed back to it by the index from
                // its pollRequest.
                v.offerResponse(index, response);
            } catch (EOFException e) {
                throw new Comm.UnknownClientException("No client named "+addr);
            }
    }
}
