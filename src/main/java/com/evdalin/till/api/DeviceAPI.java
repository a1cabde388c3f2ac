package com.evdalin.till.api;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.PluginCall;
import com.evdalin.till.BTCommandHandler;
import com.evdalin.till.LANPrinterCommandHandler;
import com.evdalin.till.TcpIpSerialPortCommandHandler;
import com.evdalin.till.USBCommandHandler;
import com.evdalin.till.SolralioCommandHandler;
import com.evdalin.till.VivaWalletCommandHandler;
import com.evdalin.till.WisePayCommandHandler;
import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.Comm;
import com.evdalin.till.pi.CommDelegate;
import com.evdalin.till.pi.CommServer;
import com.evdalin.till.pi.TLV;
import com.evdalin.util.Base64;
import com.evdalin.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NativePlugin
public class DeviceAPI extends TillPlugin {
    private static final Logger logger = LoggerFactory.getLogger(DeviceAPI.class);

    /**
     * Created on the first startCommServer call and then shared by every later call and every
     * instance.
     */
    private static CommServer commServer; // Shared between plugin instances
    private CommDelegate comm;
    private boolean probingLANPrinters;

    public void startCommServer(JSONArray args, PluginCall cb) throws Exception {
        if (commServer == null) {
            try {
                commServer = new CommServer(threadPool, MainAPI.buildProperty("device-id"));
                commServer.loadTrustStore(ctx().getAssets().open("truststore.p12"), "truststore".toCharArray());
            } catch (IOException e) {
                logger.error("Failed to create CommServer: {}", e.getMessage(), e);
                // Cleared so that a later startCommServer call tries to create the server again.
                commServer = null;
                throw new PluginException("device", "comm-server", "CommServer failed to start", e.getMessage());
            }
        }

        // Each call builds a new delegate. The USB handler is always registered, under a null
        // address.
        comm = new CommDelegate(threadPool, commServer)
                .addVirtualDevice(null, new USBCommandHandler(ctx(),
                    MainAPI.buildProperty("device-id"),
                    MainAPI.buildProperty("app-model"),
                    MainAPI.buildProperty("app-version")));

        try {
            comm.addVirtualDevice(null, new BTCommandHandler(ctx(),
                    MainAPI.buildProperty("device-id"),
                    MainAPI.buildProperty("app-model"),
                    MainAPI.buildProperty("app-version")));
        } catch (UnsupportedOperationException e) {
            // Bluetooth support is optional
            logger.warn("Failed to add BTCommandHandler: {}", e.getMessage());
        }

        // The probe loop starts once; it registers printers with the newest delegate.
        if (!probingLANPrinters) try {
            LANPrinterCommandHandler.DiscoveryManager dm =
                    new LANPrinterCommandHandler.DiscoveryManager() {
                @Override
                protected void printerAdded(String addr, LANPrinterCommandHandler handler) {
                    // Discovered printers are registered and removed under their network address.
                    comm.addVirtualDevice(addr, handler);
                }
                @Override
                protected void printerRemoved(String addr, LANPrinterCommandHandler handler) {
                    comm.removeVirtualDevice(addr);
                }
            };

            // This task never returns and keeps one pool thread busy. A failed probe is logged and
            // the loop probes again.
            threadPool.execute(new Runnable() {
                public void run() {
                    for (;;) {
                        try {
                            dm.probe();
                        } catch (Exception e) {
                            logger.error("Failed to probe LAN printers: {}", e.getMessage(), e);
                        }
                    }
                }
            });
            probingLANPrinters = true;
        } catch (IOException e) {
            logger.warn("Failed to create LANPrinterCommandHandler.DiscoveryManager: {}", e.getMessage());
        }
    }

    /**
     * Enables an optional (built-in) command handler
     *
     * @param args[0] Command handler name
     */
    public void enableOptionalCommandHandler(JSONArray args, PluginCall cb) throws Exception {
        String name = args.getString(0);
        switch (name) {
        case "viva-wallet":
            // The check keeps a repeated enable from replacing a handler that is already
            // registered under this fixed key.
            if (!comm.getVirtualDevices().containsKey("viva-wallet.local")) {
                comm.addVirtualDevice("viva-wallet.local", new VivaWalletCommandHandler(
                        ctx(),
                        "viva-wallet.local",
                        "Viva.com | Terminal",
                        MainAPI.buildProperty("app-model"),
                        MainAPI.buildProperty("app-version")));
            }
            break;
        case "solralio":
            if (!comm.getVirtualDevices().containsKey("com.solralio.payment")) {
                comm.addVirtualDevice("com.solralio.payment", new SolralioCommandHandler(
                        ctx(),
                        "com.solralio.payment",
                        "Integrated Terminal",
                        "127.0.0.1"));
            }
            break;
        case "wisepay":
            if (!comm.getVirtualDevices().containsKey("com.bbpos.www.payment_gp")) {
                comm.addVirtualDevice("com.bbpos.www.payment_gp", new WisePayCommandHandler(
                        ctx(),
                        MainAPI.buildProperty("device-id"),
                        MainAPI.buildProperty("app-model"),
                        MainAPI.buildProperty("app-version")));
            }
            break;
        default:
            throw new PluginException("device", "unknown-comm-handler", "Unknown command handler: " + name, name);
        }
    }

    /**
     * Loads Base64-encoded PKCS12 SSL key store.
     *
     * @param args [0] Key store binary data encoded in Base64
     * @param args [1] Key store password
     * @return true on success
     */
    public boolean setB64EncodedSSLKeys(JSONArray args, PluginCall cb) throws Exception {
        byte[] ks = Base64.decode(args.getString(0));
        char[] pw = args.getString(1).toCharArray();
        // commServer is set only by startCommServer, so that must run first.
        return commServer.loadSSLKeys(new ByteArrayInputStream(ks), pw);
    }

    /**
     * Sends a UDP message to broadcast address and awaits for responses.
     *
     * @param args[0] Remote type.
     * @param args[1] TLV root node.
     * @param args[2] Timeout.
     * @return Address and message of each ACK response.
     */
    public JSONArray broadcastCommand(JSONArray args, PluginCall cb) throws Exception {
        TLV tlv = jsonToTLV(args.getString(0), args.getJSONObject(1));

        JSONArray res = new JSONArray();

        for (Comm.UDPMessage msg : comm.broadcastUDPMessage(tlv, args.getInt(2))) {
            // Only acknowledged replies are returned; every other reply tag is dropped.
            if (msg.tlv.tag() == TLV.Tag.TILL_ACK) {
                res.put(new JSONObject()
                    .put("address", msg.addr)
                    .put("message", tlvToJSON(msg.tlv))
                );
            }
        }

        return res;
    }

    /**
     * Sends a ping to device and registers it as virtual device.
     *
     * @param args[0] Virtual device ID.
     * @param args[1] Flags.
     * @param args[2] Host.
     * @param args[3] Service.
     * @param args[4] Crypto type.
     * @param args[5] Mnemonic.
     * @param args[6] Device type ("serial" or "term").
     * @param cb PluginCall
     * @return Ping response.
     */
    public JSONObject registerVirtualDevice(JSONArray args, PluginCall cb) throws Exception {
        String backend = args.getString(0);
        int flags = args.getInt(1);
        String host = args.getString(2);
        String service = args.getString(3);
        String crypto = args.getString(4);
        String mnemo = args.getString(5);
        String devType = args.getString(6);

        AbstractCommandHandler handler;
        if (devType.equals("serial")) {
            handler = new TcpIpSerialPortCommandHandler(
                    ctx(),
                    mnemo,
                    host,
                    crypto,
                    MainAPI.buildProperty("app-model"),
                    MainAPI.buildProperty("app-version"),
                    backend,
                    flags,
                    service);

        } else if (devType.equals("term") && service.equals("solralio")) {
            handler = new SolralioCommandHandler(ctx(), mnemo, host, backend);
        } else {
            throw new IllegalArgumentException(String.format("No built-in virtual device for service %s:%s", devType, service));
        }

        // The device is registered before the ping, so it stays registered even if the ping fails.
        comm.addVirtualDevice(backend, handler);

        // Blocks until the ping completes.
        return tlvToJSON(new TLV(TLV.Tag.TILL_ACK, handler.handlePing(threadPool, 0).get()));
    }

    /**
     * Pings all virtual devices and returns map of responses.
     *
     * @param args Ignored
     * @param cb PluginCall
     * @return Map of ping responses indexed by virtual device ID.
     */
    public JSONObject getVirtualDevices(JSONArray args, PluginCall cb) throws Exception {
        JSONObject devicesInfo = new JSONObject();
        // Pings each device in turn and blocks on each one, so the total time grows with the
        // number of devices.
        for (Map.Entry<String, AbstractCommandHandler> entry : comm.getVirtualDevices().entrySet()) {
            devicesInfo.put(entry.getKey(), tlvToJSON(new TLV(
                        TLV.Tag.TILL_ACK, entry.getValue().handlePing(threadPool, 0).get())));
        }

        return devicesInfo;
    }

    /**
     * Removes virtual device from mappings.
     *
     * @param args[0] Virtual device ID
     * @param cb PluginCall
     */
    public void unregisterVirtualDevice(JSONArray args, PluginCall cb) throws Exception {
        comm.removeVirtualDevice(args.getString(0));
    }

    /**
     * Tries to open a connection.
     *
     * @param args[0] Address.
     * @param args[1] Secure (TLS) flag.
     * @param args[2] Device ID.
     * @param args[3] Secret (optional, Base64-encoded).
     * @return Result of the connection, or throws PluginException on failure.
     */
    public String connectDevice(JSONArray args, PluginCall cb) throws Exception {
        String addr = args.getString(0);
        boolean secure = args.getBoolean(1);
        String deviceID = args.getString(2);
        // A JSON null or a missing index gives no secret.
        byte[] secret = args.isNull(3) ? null : Base64.decode(args.getString(3));

        try {
            return comm.connect(addr, secure, deviceID, secret);
        } catch (Comm.TimeoutException e) {
            throw new PluginException("device", "timeout", e.getMessage(), null);
        } catch (Comm.ConnectFailedException e) {
            throw new PluginException("device", "connect", e.getMessage(),
                    e.response != null ? tlvToJSON(e.response) : null);
        }
    }

    /**
     * Tries establish a connection with TCP client.
     *
     * @param args[0] Address.
     * @param args[1] Secure (TLS) flag.
     * @param args[2] Cookie.
     * @param args[3] Device ID.
     * @param args[4] Secret (optional, Base64-encoded).
     * @return Result of the connection, or throws PluginException on failure.
     * @param cb PluginCall
     */
    public String connectAsClient(JSONArray args, PluginCall cb) throws Exception {
        String addr = args.getString(0);
        boolean secure = args.getBoolean(1);
        String cookie = args.getString(2);
        String deviceID = args.getString(3);
        byte[] secret = args.isNull(4) ? null : Base64.decode(args.getString(4));

        try {
            return comm.connectAsClient(addr, secure, cookie, deviceID, secret);
        } catch (Comm.TimeoutException e) {
            throw new PluginException("device", "timeout", e.getMessage(), null);
        } catch (Comm.ConnectFailedException e) {
            throw new PluginException("device", "connect", e.getMessage(),
                    e.response != null ? tlvToJSON(e.response) : null);
        }
    }

    public void disconnectDevice(JSONArray args, PluginCall cb) throws Exception {
        comm.disconnect(args.getString(0));
    }

    /**
     * Sends a command to a remote device.
     *
     * @param args[0] Connection ID.
     * @param args[1] Remote type.
     * @param args[2] TLV root node.
     * @param args[3] Timeout.
     * @return Tag name of the response and its properties.
     */
    public JSONArray executeCommand(JSONArray args, PluginCall cb) throws Exception {
        try {
            TLV tlv = jsonToTLV(args.getString(1), args.getJSONObject(2));
            tlv = comm.sendMessage(args.getString(0), tlv, args.getInt(3));

            JSONObject confirmID = new JSONObject();
            // tlvToJSON fills confirmID with the reply's properties and returns the reply's tag
            // name, so the result is [tag name, properties].
            return new JSONArray(Arrays.asList(
                    tlvToJSON(tlv, confirmID),
                    confirmID));

        } catch (Comm.TimeoutException e) {
            throw new PluginException("device", "timeout", e.getMessage(), args.getString(0));
        } catch (Comm.UnknownClientException e) {
            throw new PluginException("device", "unknown-client", e.getMessage(), args.getString(0));
        }
    }

    /**
     * Tries to poll for a request from remote device.
     * NOTE: Call finishRequest() to complete or fail the request.
     *
     * @param args[0] Connection ID.
     * @param args[1] Timeout.
     * @param cb PluginCall
     * @return Tag name and properties of the request and the request ID, or null if there is none.
     */
    public JSONArray pollRequest(JSONArray args, PluginCall cb) throws Exception {
        try {
            Comm.AsyncRequest<TLV> req = comm.pollRequest(args.getString(0), args.getInt(1));
            // Returns null when no request is available.
            if (req == null) return null;

            JSONObject confirmID = new JSONObject();
            return new JSONArray(Arrays.asList(
                    tlvToJSON(req.message, confirmID),
                    confirmID,
                    req.id));

        } catch (Comm.UnknownClientException e) {
            throw new PluginException("device", "unknown-client", e.getMessage(), args.getString(0));
        }
    }

    /**
     * Finish request
     *
     * @param args[0] Connection ID.
     * @param args[1] Request ID.
     * @param args[2] true to reply with ACK, false to reply with NACK.
     * @param args[3] TLV root node for the reply.
     * @param cb PluginCall
     */
    public void finishRequest(JSONArray args, PluginCall cb) throws Exception {
        try {
            comm.sendResponse(args.getString(0), args.getInt(1),
                    jsonToTLV(args.getBoolean(2) ? "ack" : "nack", args.getJSONObject(3)));
        } catch (Comm.UnknownClientException e) {
            throw new PluginException("device", "unknown-client", e.getMessage(), args.getString(0));
        }
    }

    public JSONArray pollUDPRequest(JSONArray args, PluginCall cb) throws Exception {
        Comm.AsyncRequest<Comm.UDPMessage> req = comm.pollUDPRequest(args.getInt(0));
        if (req == null) return null;

        Comm.UDPMessage msg = req.message;
        JSONObject confirmID = new JSONObject();
        return new JSONArray(Arrays.asList(
                    tlvToJSON(msg.tlv, confirmID),
                    confirmID,
                    msg.addr,
                    msg.port,
                    req.id));
    }

    public void finishUDPRequest(JSONArray args, PluginCall cb) throws Exception {
        comm.sendUDPResponse(args.getString(0), args.getInt(1), args.getInt(2),
                jsonToTLV(args.getBoolean(3) ? "ack" : "nack", args.getJSONObject(4)));
    }

    private static JSONObject tlvToJSON(TLV tlv) throws JSONException {
        JSONObject out = new JSONObject();
        tlvToJSON(tlv, out);
        return out;
    }

    /**
     * Fills out with the child nodes and returns this node's tag name. A tag seen once is stored
     * as a plain value. A second occurrence turns it into an array, so two "x" children give "x":
     * [a, b]. Nested lists become nested objects.
     */
    private static String tlvToJSON(TLV tlv, JSONObject out) throws JSONException {
        for (TLV v : tlv.listValue()) {
            String k = tagToProp(v.tag());
            Object o = out.opt(k);
            if (o != null && !(o instanceof JSONArray)) {
                // Repeated tags are collected into an array
                JSONArray array = new JSONArray(Arrays.asList(o));
                o = array;
                out.put(k, array);
            }
            Object value;
            if (v.value() instanceof List<?>) {
                value = new JSONObject();
                tlvToJSON(v, (JSONObject) value);
            } else
            if (v.value() instanceof byte[]) {
                // Latin-1 maps each byte to exactly one character, so jsonToTLV can turn the
                // string back into the same bytes.
                value = new String((byte[]) v.value(), IOUtils.latin1);
            } else
            if (v.value() instanceof Number) {
                value = v.value();
            }
            else {
                value = v.value().toString();
            }
            if (o instanceof JSONArray) {
                ((JSONArray) o).put(value);
            }
            else {
                out.put(k, value);
            }
        }
        return tagToProp(tlv.tag());
    }

    private static TLV jsonToTLV(String key, JSONObject data) throws JSONException {
        List<TLV> children = new ArrayList<>();
        for (Iterator<String> i = data.keys(); i.hasNext();) {
            String k = i.next();
            TLV.Tag tag = propToTag(k);
            Object v = data.get(k);
            // A single value is wrapped in a one-element array, so every value, scalar or array
            // element, becomes one child node.
            JSONArray values = v instanceof JSONArray ? (JSONArray) v : new JSONArray(Arrays.asList(v));
            for (int idx=0; idx<values.length(); idx++) {
                try {
                    // Data types with no case here add no child.
                    switch (tag.dataType()) {
                    case AN:
                    case ANS:
                        children.add(new TLV(tag, values.getString(idx)));
                        break;
                    case CDO:
                        children.add(jsonToTLV(k, values.getJSONObject(idx)));
                        break;
                    case N:
                    case CN:
                        children.add(new TLV(tag, values.getLong(idx)));
                        break;
                    case BIN:
                    case ST:
                        children.add(new TLV(tag, values.getString(idx).getBytes(IOUtils.latin1)));
                        break;
                    }
                } catch (JSONException e) {
                    // The error names the tag and its data type so a bad field can be found.
                    throw new JSONException(String.format("Failed to convert TLV tag %s [%s]: %s",
                                tag, tag.dataType(), e.getMessage()));
                }
            }
        }
        // propToTag throws IllegalArgumentException for a name with no matching tag.
        return new TLV(propToTag(key), children);
    }

    private static String tagToProp(TLV.Tag tag) {
      // Example: TILL_X_Y becomes "x-y".
      return tag.toString().replaceAll("^TILL_", "").replaceAll("_", "-").toLowerCase(Locale.ENGLISH);
    }

    private static TLV.Tag propToTag(String prop) {
        // Inverse of tagToProp: "x-y" becomes TILL_X_Y.
        return Enum.valueOf(TLV.Tag.class, "TILL_" + prop.replaceAll("-", "_").toUpperCase(Locale.ENGLISH));
    }
}
