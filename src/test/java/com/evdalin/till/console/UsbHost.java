/*
 * Simulates the console's USB devices under Robolectric. attach builds a UsbDevice whose
 * interfaces match the kind asked for. It records a Device under the device name and adds the
 * device to the shadow USB manager, and detach flags the device and removes it. The Manager shadow
 * links each connection opened on a recorded device to that Device and answers permission requests
 * from its grant flag. The Connection shadow then serves transfers from that Device: bulk OUT
 * transfers append to fromHost, bulk IN transfers take the chunks queued by send, and the HID
 * report descriptor request gets the stored descriptor. received drains what the app has written.
 */
package com.evdalin.till.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.evdalin.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The console's USB host: devices that the host attaches and detaches, the bytes that they send
 * (read by bulk transfers in) and those that the app sends them (bulk transfers out), a HID
 * device's report descriptor, and the user's answer when the app asks for permission. Robolectric's
 * USB manager and device connection are extended with these.
 */
public class UsbHost {
    /**
     * The state of one simulated device, shared by the test side (send, received, detach) and the
     * connections that the app opens on it.
     */
    static class Device {
        final UsbDevice usb;
        /**
         * How a permission request is answered; this is separate from the "permission" that the
         * device is attached with.
         */
        final boolean grant;
        final boolean ftdi;
        final byte[] descriptor;
        /**
         * Chunks waiting for bulk IN transfers, one chunk for each send.
         */
        final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
        /**
         * Bytes from bulk OUT transfers. Writers and received both lock this stream.
         */
        final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
        /**
         * Volatile, so a transfer running on another thread sees a detach at once.
         */
        volatile boolean detached;

        Device(UsbDevice usb, boolean grant, byte[] descriptor) {
            this.usb = usb;
            this.grant = grant;
            // Vendor ID 0x0403 marks the device as FTDI, and then bulk reads put two status bytes
            // ahead of each chunk.
            this.ftdi = usb.getVendorId() == 0x0403;
            this.descriptor = descriptor;
        }
    }

    /**
     * Keyed by device name. Attaching a name again replaces its entry.
     */
    static final Map<String, Device> devices = new ConcurrentHashMap<>();

    private static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Attaches a device of a kind: "serial" (a vendor-class interface, as FTDI, CP210x and PL2303
     * chips have), "cdc" (communication and data interfaces), "printer" (class 7) or "hid" (class 3
     * with an interrupt endpoint and the report descriptor in hex).
     */
    static String attach(JSONObject in) throws JSONException {
        String name = in.getString("name");
        UsbInterface[] interfaces;
        // An unknown kind throws here, before anything is recorded or attached.
        switch (in.getString("kind")) {
        case "serial":
            // In each kind, endpoint 0x81 has the IN direction bit set and 0x02 is OUT, so the app
            // can find a read and a write endpoint.
            interfaces = new UsbInterface[] { usbInterface(0, 255, bulk(0x81), bulk(0x02)) };
            break;
        case "cdc":
            interfaces = new UsbInterface[] { usbInterface(0, UsbConstants.USB_CLASS_COMM, new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)),
                    usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, bulk(0x81), bulk(0x02)) };
            break;
        case "printer":
            interfaces = new UsbInterface[] { usbInterface(0, 7, bulk(0x81), bulk(0x02)) };
            break;
        case "hid":
            interfaces = new UsbInterface[] { usbInterface(0, 3, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 10)) };
            break;
        default:
            throw new IllegalArgumentException("Unknown kind of USB device " + in.getString("kind"));
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(interfaces);
        // Without "serial" the device has no serial number, and the reader gives that same value
        // to any package.
        String serial = in.optString("serial", null);
        UsbDevice usb = new UsbDevice.Builder(name, in.getInt("vendor"), in.getInt("product"), 0, 0, 0, "Maker", in.getString("kind"), "1.0",
                new UsbConfiguration[] { configuration }, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return serial; }
                });
        // Without a descriptor, the report descriptor request copies 0 bytes.
        byte[] descriptor = in.has("descriptor") ? ByteUtils.hexToBin(in.getString("descriptor")) : new byte[0];
        // The device is recorded before the manager learns of it, so openDevice can already find
        // it. Both "grant" and "permission" default to true.
        devices.put(name, new Device(usb, in.optBoolean("grant", true), descriptor));
        shadowOf(manager()).addOrUpdateUsbDevice(usb, in.optBoolean("permission", true));
        return name;
    }

    static String detach(JSONObject in) throws JSONException {
        // The name must be one that attach recorded.
        Device d = devices.remove(in.getString("name"));
        // Connections that are already open stay in connections, so this flag is what makes their
        // transfers fail.
        d.detached = true;
        shadowOf(manager()).removeUsbDevice(d.usb);
        return d.usb.getDeviceName();
    }

    /** The device sends these bytes (text, or hex with "hex"). */
    static int send(JSONObject in) throws JSONException {
        // Text is encoded as Latin-1, so each character from U+0000 to U+00FF becomes exactly one
        // byte, and "é" becomes 0xE9.
        byte[] data = in.has("hex") ? ByteUtils.hexToBin(in.getString("hex")) : in.getString("data").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        devices.get(in.getString("name")).toHost.add(data);
        return data.length;
    }

    /** What the app has sent the device since last asked, as Latin-1 text. */
    static String received(JSONObject in) throws JSONException {
        Device d = devices.get(in.getString("name"));
        // Copying and resetting under the writers' lock means that no byte written between the two
        // steps is lost.
        synchronized (d.fromHost) {
            String data = new String(d.fromHost.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
            d.fromHost.reset();
            return data;
        }
    }

    private static UsbEndpoint bulk(int address) {
        // Bulk endpoints have a maximum packet size of 64 and an interval of 0.
        return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    }

    private static UsbInterface usbInterface(int id, int usbClass, UsbEndpoint... endpoints) {
        UsbInterface i = new UsbInterface(id, 0, null, usbClass, 0, 0);
        i.setEndpoints(endpoints);
        return i;
    }

    /**
     * Lets the Connection shadow find the Device from its real connection object.
     */
    private static final Map<UsbDeviceConnection, Device> connections = new ConcurrentHashMap<>();

    /** The user answers a permission request as the device's "grant" says. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // A device that was not attached here gets no entry, so transfers on its connection
            // return -1.
            UsbDeviceConnection connection = super.openDevice(device);
            Device d = devices.get(device.getDeviceName());
            if (d != null)
                connections.put(connection, d);
            return connection;
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            Device d = devices.get(device.getDeviceName());
            // A device that is not recorded is always refused.
            boolean grant = d != null && d.grant;
            // Permission is granted before the intent is sent, so a receiver that checks
            // hasPermission sees the new state.
            if (grant)
                grantPermission(device);
            try {
                // The answer goes through the app's own PendingIntent, carrying the device and the
                // grant result as a real request would.
                pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Transfers go to and come from the attached device; a detached one fails them at once. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection realObject;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            Device d = connections.get(realObject);
            if (d == null || d.detached)
                return -1;
            // An OUT transfer takes every byte asked for and reports the full length.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                synchronized (d.fromHost) {
                    d.fromHost.write(buffer, offset, length);
                }
                return length;
            }
            // An IN transfer waits up to the timeout for the next queued chunk and fails with -1
            // if none comes.
            byte[] data = take(d, timeout);
            if (data == null)
                return -1;
            if (d.ftdi) { // An FTDI chip puts two modem status bytes ahead of the data.
                byte[] packet = new byte[data.length + 2];
                // Example: chunk "AB" is read as 01 60 41 42, which is 4 bytes.
                packet[0] = 0x01;
                packet[1] = 0x60;
                System.arraycopy(data, 0, packet, 2, data.length);
                data = packet;
            }
            int n = Math.min(length, data.length);
            System.arraycopy(data, 0, buffer, offset, n);
            // A short buffer takes what fits and the rest goes back at the tail of the queue,
            // behind any chunks already waiting. A 5-byte chunk read with length 3 returns 3 and
            // requeues 2 bytes.
            if (n < data.length)
                d.toHost.add(Arrays.copyOfRange(data, n, data.length));
            return n;
        }

        /** Waits out the timeout for data, as the native transfer does, whatever interrupts. */
        private static byte[] take(Device d, int timeout) {
            boolean interrupted = false;
            // A timeout of 0 or less still polls for 1 ms instead of returning at once.
            long end = System.currentTimeMillis() + Math.max(timeout, 1);
            try {
                // After an interrupt the poll resumes for the time left.
                for (long now; (now = System.currentTimeMillis()) < end;)
                    try {
                        byte[] data = d.toHost.poll(end - now, TimeUnit.MILLISECONDS);
                        if (data != null)
                            return data;
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                return null;
            } finally {
                // The interrupt is restored on the way out, so the caller can still see it.
                if (interrupted)
                    Thread.currentThread().interrupt();
            }
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The overload without an offset reads from or writes to the start of the buffer.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        /** GET_DESCRIPTOR of the HID report descriptor answers with it; other requests are taken. */
        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            Device d = connections.get(realObject);
            if (d == null || d.detached)
                return -1;
            // Request type 0x81 with request 6 is GET_DESCRIPTOR from an interface, and 0x22 << 8
            // = 0x2200 puts descriptor type 0x22 in the high byte with index 0.
            if (requestType == 0x81 && request == 0x06 && value == 0x22 << 8) {
                // The copy is cut to the smaller size: a request of 256 bytes with a 50-byte
                // descriptor returns 50.
                int n = Math.min(length, d.descriptor.length);
                System.arraycopy(d.descriptor, 0, buffer, 0, n);
                return n;
            }
            // Every other control request reports its full length as sent and leaves the buffer as
            // it is.
            return length;
        }
    }
}
