/*
 * Turns network printers found by UDP broadcast into command handlers, each exposing one serial
 * service backed by a TCP socket to port 9100. DiscoveryManager.probe sends discovery queries to
 * the IPv4 broadcast address of each up interface, then reads replies for a short window. It
 * creates one handler per newly replying address and refreshes the timestamp of known ones.
 * Handlers silent for more than 30 seconds are dropped, and subclasses learn of each change
 * through printerAdded and printerRemoved. A handler's SerialService maps TILL_SERIAL_* TLV
 * commands onto the socket's streams, which exist only between an open and a close command.
 */
package com.evdalin.till;

import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.TLV;
import com.evdalin.till.pi.TLV.Tag;
import com.evdalin.util.ByteUtils;
import com.evdalin.util.IOUtils;

import java.io.ByteArrayOutputStream;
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
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LANPrinterCommandHandler extends AbstractCommandHandler {
    private static final Logger logger = LoggerFactory.getLogger(LANPrinterCommandHandler.class);

    /**
     * The printer's address; the serial service connects here, and the discovery map uses it as
     * its key.
     */
    private InetAddress address;
    /**
     * Time of the latest discovery reply from this printer, read by isExpired.
     */
    private long lastUpdated;

    /**
     * Raw socket link to one printer; it holds at most one connection, since openPort refuses
     * while one is held.
     */
    private class SerialService extends Service {
        private Socket cs;
        private InputStream is;
        private OutputStream os;

        public SerialService(String id) {
            super(id, "LAN Printer", Type.SERIAL, EnumSet.of(Hint.PRINTER));
        }

        @Override
        public void close() throws IOException {
            closePort();
        }

        private void openPort() throws IOException {
            if (cs != null) {
                throw new IOException("Port is already opened");
            }

            cs = new Socket(address, 9100);
            is = cs.getInputStream();
            os = cs.getOutputStream();
        }

        /**
         * The finally clears all three fields even if the socket close throws, so the next open is
         * allowed.
         */
        private void closePort() throws IOException {
            try {
                if (cs != null) {
                    cs.close();
                }
            } finally {
                cs = null;
                is = null;
                os = null;
            }
        }

        @Override
        public TLV handleCommand(TLV command, int timeoutMs) throws IOException {
            switch (command.tag()) {
                case TILL_SERIAL_OPEN -> {
                    try {
                        openPort();
                        return new TLV(Tag.TILL_ACK);
                    } catch (IOException e) {
                        logger.error("Failed to open serial port {}: {}", id, e.getMessage(), e);
                        throw new RuntimeException("Failed to open serial port " + id);
                    }
                }

                case TILL_SERIAL_READ -> {
                    // Read reply: ACK with the bytes when copyStream returns true, otherwise NACK
                    // with the partial data, the timeout and a message.
                    long timeout = command.get(Tag.TILL_SERIAL_TIMEOUT).numValue();
                    long length = command.get(Tag.TILL_SERIAL_LENGTH).numValue();
                    byte[] stop = command.get(Tag.TILL_SERIAL_STOP).binValue();

                    if (is == null) {
                        throw new RuntimeException("Serial port " + id + " not opened");
                    }

                    ByteArrayOutputStream bais = new ByteArrayOutputStream();

                    if (IOUtils.copyStream(is, bais, timeout, length, stop)) {
                        return new TLV(Tag.TILL_ACK, new TLV[]{new TLV(Tag.TILL_SERIAL_DATA, bais.toByteArray())});
                    } else {
                        return new TLV(Tag.TILL_NACK,
                            new TLV(Tag.TILL_SERIAL_DATA, bais.toByteArray()),
                            new TLV(Tag.TILL_SERIAL_TIMEOUT, timeout),
                            new TLV(Tag.TILL_ERROR_MESSAGE, "Read timeout")
                        );
                    }
                }

                case TILL_SERIAL_WRITE -> {
                    byte[] value = command.get(Tag.TILL_SERIAL_DATA).binValue();

                    if (os == null) {
                        throw new RuntimeException("Serial port " + id + " not opened");
                    }

                    // Flushing after each write pushes the data to the printer before ACK is
                    // returned.
                    os.write(value);
                    os.flush();

                    return new TLV(Tag.TILL_ACK);
                }

                case TILL_SERIAL_CLOSE -> {
                    // A close failure is only logged, so CLOSE always answers ACK and the port
                    // fields end cleared.
                    try {
                        closePort();
                    } catch (IOException e) {
                        logger.warn("Failed to close port {}: {}", id, e.getMessage());
                    }
                    return new TLV(Tag.TILL_ACK);
                }
            }

            return null;
        }
    }

    public LANPrinterCommandHandler(InetAddress address, String id, String name, String model, String serialNo) {
        super(id, name, Type.PRINTER, model, serialNo);
        this.address = address;
        // Counts construction as the first sighting, so a new printer is not expired at once.
        touch();
    }

    private void touch() {
        lastUpdated = System.currentTimeMillis();
    }

    private boolean isExpired() {
        // 3000 * 10 ms is 30 seconds; for example, a handler last touched at t=0 counts as expired
        // from t=30001 ms.
        return System.currentTimeMillis() - lastUpdated > 3000 * 10;
    }

    @Override
    protected synchronized void updateServices() {
        Collection<Service> newServices = new ArrayList<>();
        Collection<String> deletedServices = new ArrayList<>();

        if (getService("printer") == null) {
            newServices.add(new SerialService("printer"));
        }

        updateServices(newServices, deletedServices);
    }

    /**
     * Owns one broadcast UDP socket and the map of printers keyed by address; each probe call
     * adds, refreshes and expires entries.
     */
    public static abstract class DiscoveryManager {

        private static final String EPSON_03_0000_Q = "";
        private static final String EPSON_00_0010_Q = "";
        private static final String EPSON_00_0010_R = "";
        private static final String EPSON_03_0000_R = "";

        private static final String SNBC_BG_Q = "";

        /* Citizen Printer Discover, query zero-padded to 53 bytes */
        private static final String CITIZEN_Q = new String(Arrays.copyOfRange("WHERE ARE YOU KC300".getBytes(), 0, 53));
        private static final String CITIZEN_R = "THIS IS KC300";

        private Map<InetAddress, LANPrinterCommandHandler> printers = new HashMap<>();
        private DatagramSocket s;

        public DiscoveryManager() throws IOException {
            s = new DatagramSocket();
            s.setBroadcast(true);
            // Each receive waits at most one second.
            s.setSoTimeout(1000);
        }

        public void probe() {
            // The 64 KiB buffer fits any UDP payload and is reused for every reply, so the offsets
            // below read the current packet.
            byte[] buffer = new byte[65536];

            try {
                for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) {
                        InetAddress bcast = interfaceAddress.getBroadcast();
                        // Only up interfaces with an IPv4 broadcast address get the four queries,
                        // each sent to its own port.
                        if (intf.isUp() && bcast instanceof Inet4Address) {
                            s.send(makePacket(EPSON_03_0000_Q, bcast, 3000));
                            s.send(makePacket(EPSON_00_0010_Q, bcast, 3289));
                            s.send(makePacket(SNBC_BG_Q, bcast, 3289));
                            s.send(makePacket(CITIZEN_Q, bcast, 7303));
                        }
                    }
                }
            } catch (IOException e) {
                logger.error("Failed to send probe requests", e);
            }

            try {
                long startTime = System.currentTimeMillis();
                // The loop allows up to three seconds, but the first receive that waits a full
                // second with no data throws SocketTimeoutException and ends collection early.
                while (System.currentTimeMillis() - startTime < 3000) {
                    DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                    s.receive(p);

                    String resp = new String(buffer, 0, p.getLength(), IOUtils.latin1);
                    InetSocketAddress sa = (InetSocketAddress) p.getSocketAddress();
                    InetAddress a = sa.getAddress();
                    // Any reply from a known address refreshes its timestamp, whatever its
                    // content.
                    LANPrinterCommandHandler ch = printers.get(a);

                    if (ch != null) {
                        ch.touch();
                    }

                    switch (sa.getPort()) {
                        case 7303:
                            /* Fixed-layout reply: MAC at offset 13, then name, model and serial number fields */
                            if (resp.startsWith(CITIZEN_R) && resp.length() >= 95 && ch == null) {
                                String mac = ByteUtils.binToHex(Arrays.copyOfRange(buffer, 13, 13 + 6));
                                String name = resp.substring(19, 19 + 16).trim();
                                String model = resp.substring(19 + 16, 19 + 32).trim();
                                String serialNo = resp.substring(19 + 68, 19 + 76).trim();
                                addPrinter(a, new LANPrinterCommandHandler(a, mac, "Citizen " + name, model, serialNo));
                            }
                            break;

                        // The reply is split into ';'-separated fields; any field that is absent
                        // leaves its variable null.
                        case 3000:
                            if (ch == null) {
                                String mac = null;
                                String mfg = null;
                                String model = null;
                                String serialNo = null;
                                for (String line : resp.split(";")) {
                                    if (line.startsWith("MAC:")) {
                                        // The "(..)" replacement puts a colon before each pair of
                                        // chars and substring(1) drops the first colon, so
                                        // 001122AABBCC becomes 00:11:22:AA:BB:CC.
                                        mac = line.substring(4).replaceAll("", "").replaceAll("(..)", ":$1").substring(1);
                                    } else if (line.startsWith("")) {
                                        mfg = line.substring(4);
                                    } else if (line.startsWith("DEVICENAME:")) {
                                        // 11 is the length of "DEVICENAME:", so the rest of the
                                        // field is taken as the model.
                                        model = line.substring(11);
                                    } else if (line.startsWith("")) {
                                        serialNo = line.substring(4);
                                    }
                                }

                                addPrinter(a, new LANPrinterCommandHandler(a, mac, mfg + " " + model, model, serialNo));
                            }
                            break;

                        // Port 3289 carries two kinds of reply: one creates a handler for an
                        // unknown address, the other renames a known handler.
                        case 3289:
                            if (resp.startsWith(EPSON_00_0010_R) && ch == null) {
                                // Six bytes from offset 15 form the MAC, joined with ':'.
                                String mac = ByteUtils.binToHex(Arrays.copyOfRange(buffer, 15, 15 + 6), ':');
                                addPrinter(a, new LANPrinterCommandHandler(a, mac, "EPSON Printer", "Unknown", "Unknown"));
                            } else if (resp.startsWith(EPSON_03_0000_R) && ch != null) {
                                // Text from offset 19 becomes the model, and the display name is
                                // rebuilt from it.
                                ch.model = resp.substring(19).trim();
                                ch.name = "EPSON " + ch.model;
                            }
                            break;
                    }
                }
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                logger.error("Failed to read probe responses", e);
            }

            // Expired printers are reported, then removed through the iterator, which allows
            // removal during the walk; this sweep runs after every probe, even one whose sends
            // failed.
            for (Iterator<Map.Entry<InetAddress, LANPrinterCommandHandler>> it = printers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<InetAddress, LANPrinterCommandHandler> entry = it.next();
                if (entry.getValue().isExpired()) {
                    printerRemoved(entry.getValue().address.getHostAddress(), entry.getValue());
                    it.remove();
                }
            }
        }

        private static DatagramPacket makePacket(String data, InetAddress address, int port) {
            // Latin-1 maps each char below 256 to one byte, so the queries are sent byte for byte.
            byte[] buffer = data.getBytes(IOUtils.latin1);
            return new DatagramPacket(buffer, buffer.length, address, port);
        }

        private void addPrinter(InetAddress address, LANPrinterCommandHandler ch) {
            // putIfAbsent keeps the first handler for an address, so printerAdded fires once per
            // address until that entry expires.
            if (printers.putIfAbsent(address, ch) == null) {
                printerAdded(address.getHostAddress(), ch);
            }
        }

        /**
         * Called from probe, on the caller's thread, for each newly found printer, with its
         * address text as id.
         */
        protected abstract void printerAdded(String id, LANPrinterCommandHandler ch);

        /**
         * Called from probe just before the expired printer is removed from the map.
         */
        protected abstract void printerRemoved(String id, LANPrinterCommandHandler ch);
    }
}
