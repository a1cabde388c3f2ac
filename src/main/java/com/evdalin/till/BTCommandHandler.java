/*
 * Exposes paired Bluetooth devices that advertise the serial UUID as serial-port services driven
 * by TLV commands. The constructor fails when no adapter exists and, from API level S, blocks
 * until runtime permissions are answered. updateServices walks the bonded devices and their
 * service UUIDs, creates a SerialService for each new serial UUID, and reports the rest as deleted
 * to the base class. Each SerialService opens an RFCOMM socket on TILL_SERIAL_OPEN, then serves
 * read, write and close commands on that socket's streams.
 */
package com.evdalin.till;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;

import com.evdalin.android.ActivityUtils;
import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.TLV;
import com.evdalin.till.pi.TLV.Tag;
import com.evdalin.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.LinkedTransferQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BTCommandHandler extends AbstractCommandHandler {
    private final static Logger logger = LoggerFactory.getLogger(BTCommandHandler.class);

    private BluetoothAdapter btAdapter;
    /**
     * Only device UUIDs equal to this one become services in updateServices.
     */
    private static UUID serialUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Connection handling for one remote device and service UUID; the socket is created on open
     * and set back to null on close, so the object can reopen.
     */
    private abstract class BTService extends Service {
        protected BluetoothDevice device;
        protected BluetoothSocket connection;
        protected UUID uuid;

        public BTService(BluetoothDevice device, UUID uuid, String id, String name, Type type, EnumSet<Hint> hints) {
            super(id, name, type, hints);

            this.device = device;
            this.uuid = uuid;

            logger.info("Created {} for service {}", this.getClass().getSimpleName(), id);
        }

        @Override
        public void close() throws IOException {
            closeDevice();
        }

        /**
         * Does nothing when already connected. Discovery is cancelled before connecting, and any
         * failure of that call is ignored so it cannot stop the connect.
         */
        public synchronized void openDevice() throws IOException {
            if (connection == null) {
                connection = device.createRfcommSocketToServiceRecord(uuid);
                try {
                    btAdapter.cancelDiscovery();
                } catch (Exception ignored) {
                }
                try {
                    connection.connect();
                } catch (IOException e) {
                    // A device that failed to connect is left closed, so the next open connects again.
                    closeDevice();
                    throw e;
                }
            }
        }

        /**
         * The finally clears the socket even when close throws, so a later openDevice builds a
         * fresh one.
         */
        public synchronized void closeDevice() throws IOException {
            try {
                if (connection != null) {
                    connection.close();
                }
            } finally {
                connection = null;
            }
        }
    }

    /**
     * Serial port over one device's RFCOMM connection; its streams are fetched after each open and
     * dropped on each close.
     */
    private class SerialService extends BTService {
        private InputStream is;
        private OutputStream os;

        public SerialService(BluetoothDevice device, UUID uuid, String id) {
            // The service name is the device's reported name plus a fixed suffix, and no hints are
            // passed.
            super(device, uuid, id, device.getName() + " serial port", Type.SERIAL, null);
        }

        /**
         * The base open is a no-op when already connected, so a repeated open reuses the socket
         * and fetches its streams again.
         */
        public void openDevice() throws IOException {
            super.openDevice();
            is = connection.getInputStream();
            os = connection.getOutputStream();
        }

        /**
         * Both streams are nulled and the socket is closed even if a stream close throws, so the
         * port ends with no socket or streams held.
         */
        public void closeDevice() throws IOException {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } finally {
                is = null;
                os = null;
                super.closeDevice();
            }
        }

        @Override
        public TLV handleCommand(TLV command, int timeoutMs) throws IOException {
            switch (command.tag()) {
                case TILL_SERIAL_OPEN -> {
                    try {
                        openDevice();
                        return new TLV(Tag.TILL_ACK);
                    } catch (IOException e) {
                        throw new RuntimeException("Failed to open serial port " + id + ": " + e.getMessage());
                    }
                }

                case TILL_SERIAL_READ -> {
                    // Read parameters come from child TLVs. The reply is ACK with the data when
                    // copyStream returns true; otherwise it is NACK carrying whatever bytes
                    // arrived, the timeout used and a message.
                    long timeout = command.get(Tag.TILL_SERIAL_TIMEOUT).numValue();
                    long length = command.get(Tag.TILL_SERIAL_LENGTH).numValue();
                    byte[] stop = command.get(Tag.TILL_SERIAL_STOP).binValue();

                    // A read before TILL_SERIAL_OPEN fails here, because only openDevice sets the
                    // input stream.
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

                    os.write(value);

                    return new TLV(Tag.TILL_ACK);
                }

                case TILL_SERIAL_CLOSE -> {
                    // Unlike open, a close failure propagates as the IOException itself.
                    closeDevice();
                    return new TLV(Tag.TILL_ACK);
                }
            }

            return null;
        }
    }

    /**
     * A device without Bluetooth throws before any permission prompt.
     */
    public BTCommandHandler(MainActivity mainActivity, String mac, String serialNumber, String version) throws InterruptedException {
        super(mac + "", "Bluetooth Devices", Type.BLUETOOTH, serialNumber, version);

        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            throw new UnsupportedOperationException("Bluetooth is not available");
        }

        // The connect and scan permissions are requested one after the other. The constructor
        // blocks on the queue until the inner callback offers the connect result, and only that
        // result decides success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LinkedTransferQueue<Boolean> granted = new LinkedTransferQueue<>();

            ActivityUtils.requestPermission(mainActivity, Manifest.permission.BLUETOOTH_CONNECT, (connectGranted) -> {
                ActivityUtils.requestPermission(mainActivity, Manifest.permission.BLUETOOTH_SCAN, (scanGranted) -> {
                    granted.offer(connectGranted);
                });
            });

            if (!granted.take()) {
                throw new UnsupportedOperationException("Bluetooth permissions not granted");
            }
        }
    }

    @Override
    protected synchronized void updateServices() {
        Collection<Service> newServices = new ArrayList<>();
        // Starts with every known service id marked deleted; each id seen again below is taken
        // out. Services of devices no longer bonded, or no longer reporting a UUID, therefore end
        // up deleted.
        Collection<String> deletedServices = new ArrayList<>(getServices());

        for (BluetoothDevice device : btAdapter.getBondedDevices()) {
            logger.info("Checking device {}: {}", device.getAddress(), device);

            ParcelUuid[] uuids = device.getUuids();
            // A device with no UUID list adds nothing, and its services stay in the deleted list.
            if (uuids == null) {
                continue;
            }

            for (ParcelUuid uuid : uuids) {
                logger.info("Found UUID {}", uuid.getUuid());

                // Ids take the form <address>:<uuid>; an existing service with the same id is kept
                // rather than recreated.
                String serviceId = device.getAddress() + ":" + uuid.getUuid();
                deletedServices.remove(serviceId);

                // A failure creating one service is logged and skipped, so the remaining UUIDs and
                // devices are still checked.
                try {
                    if (uuid.getUuid().equals(serialUUID)) {
                        if (getService(serviceId) == null) {
                            newServices.add(new SerialService(device, uuid.getUuid(), serviceId));
                        }
                    } else {
                        /* Non-serial UUIDs are reported as deleted */
                        deletedServices.add(serviceId);
                    }
                } catch (Exception e) {
                    logger.error("Failed to create service for device {}: {}", serviceId, e.getMessage());
                }
            }
        }

        // Hands all additions and deletions to the base class in one call.
        updateServices(newServices, deletedServices);
    }
}
