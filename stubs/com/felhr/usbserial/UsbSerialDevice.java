/*
 * Stand-in for the UsbSerial library (a modified fork that no registry serves): a serial port on
 * a USB device, over Android's UsbDeviceConnection. It claims the interface, sets the line with
 * the chip's own control requests (FTDI, CP210x, PL2303 or CDC ACM), writes with bulk transfers
 * out and reads with a loop of bulk transfers in. Only the members that the till calls.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.felhr.deviceids.CP210xIds;
import com.felhr.deviceids.FTDISioIds;
import com.felhr.deviceids.PL2303Ids;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public abstract class UsbSerialDevice implements UsbSerialInterface {
    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    protected final UsbInterface usbInterface;
    protected UsbEndpoint in, out;
    protected int baudRate = 9600, dataBits = 8, stopBits = STOP_BITS_1, parity = PARITY_NONE;
    private volatile Thread reader;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.device = device;
        this.connection = connection;
        this.usbInterface = usbInterface;
    }

    /** The port for the chip of this device, or null if it is none of those known. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
        int vendor = device.getVendorId(), product = device.getProductId();
        UsbInterface usbInterface = null;
        for (int i = 0; i < device.getInterfaceCount(); i++)
            if (device.getInterface(i).getId() == iface)
                usbInterface = device.getInterface(i);
        if (usbInterface == null)
            return null;
        if (FTDISioIds.isDeviceSupported(vendor, product))
            return new Ftdi(device, connection, usbInterface);
        if (CP210xIds.isDeviceSupported(vendor, product))
            return new Cp210x(device, connection, usbInterface);
        // PL2303 chips are driven as CDC ACM here; UsbSerial gives them their own class with
        // vendor set-up requests.
        if (PL2303Ids.isDeviceSupported(vendor, product) || isCdcDevice(device))
            return new Cdc(device, connection, usbInterface);
        // CH34x chips give null here, unlike UsbSerial, which supports them.
        return null;
    }

    /** A CDC ACM device: a communication interface and a data interface. */
    public static boolean isCdcDevice(UsbDevice device) {
        boolean comm = false, data = false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            comm |= device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM;
            data |= device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA;
        }
        return comm && data;
    }

    /** The data interface of a CDC ACM device, which carries the port. */
    public static boolean isCdcInterface(UsbInterface usbInterface) {
        return usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA;
    }

    @Override
    public boolean open() {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint e = usbInterface.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (e.getDirection() == UsbConstants.USB_DIR_IN) in = e;
                else out = e;
            }
        }
        if (in == null || out == null || !connection.claimInterface(usbInterface, true))
            return false;
        return start() && setLine();
    }

    /** The chip's set-up after the interface is claimed. */
    protected abstract boolean start();

    /** Sends baud rate, data bits, stop bits and parity to the chip. */
    protected abstract boolean setLine();

    @Override
    public void writeSync(byte[] data) {
        for (int off = 0; off < data.length;) {
            int n = Math.min(data.length - off, 16384);
            if (connection.bulkTransfer(out, Arrays.copyOfRange(data, off, off + n), n, 5000) < 0)
                return;
            off += n;
        }
    }

    @Override
    public void read(UsbReadCallback callback) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[Math.max(in.getMaxPacketSize(), 64)];
            while (reader == Thread.currentThread()) {
                long start = System.currentTimeMillis();
                int n = connection.bulkTransfer(in, buffer, buffer.length, 100);
                if (n < 0 && System.currentTimeMillis() - start < 50) {
                    // A failure well before the timeout: the device has gone.
                    if (reader == Thread.currentThread())
                        callback.onError();
                    return;
                }
                byte[] data = n > 0 ? received(Arrays.copyOf(buffer, n)) : null;
                if (data != null && data.length > 0)
                    callback.onReceivedData(data);
            }
        }, "usb-serial-reader");
        t.setDaemon(true);
        reader = t;
        t.start();
    }

    /** The data in what a bulk transfer in brought. */
    protected byte[] received(byte[] transfer) {
        return transfer;
    }

    @Override
    public void close() {
        Thread t = reader;
        reader = null;
        if (t != null)
            t.interrupt();
        // Leaves the connection open, unlike UsbSerial, whose close also closes it.
        connection.releaseInterface(usbInterface);
    }

    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLine();
    }

    @Override
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLine();
    }

    @Override
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLine();
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
        setLine();
    }

    /** FTDI chips: vendor requests to the port, and two modem status bytes ahead of each packet in. */
    static class Ftdi extends UsbSerialDevice {
        Ftdi(UsbDevice device, UsbDeviceConnection connection, UsbInterface usbInterface) {
            super(device, connection, usbInterface);
        }

        private int port() {
            return usbInterface.getId() + 1;
        }

        private boolean request(int request, int value, int index) {
            return connection.controlTransfer(0x40, request, value, index, null, 0, 1000) >= 0;
        }

        @Override
        protected boolean start() {
            return request(0x00, 0, port()) && request(0x01, 0x0303, port()) && request(0x02, 0, port());
        }

        @Override
        protected boolean setLine() {
            // The divisor of the 3 MHz clock in eighths; the fraction is coded in the top bits.
            int eighths = 3000000 * 8 / baudRate;
            int[] fraction = { 0, 3, 2, 4, 1, 5, 6, 7 };
            int divisor = (eighths >> 3) | fraction[eighths & 7] << 14;
            int stop = stopBits == STOP_BITS_15 ? 1 : stopBits == STOP_BITS_2 ? 2 : 0;
            return request(0x03, divisor & 0xFFFF, (divisor >> 16) << 8 | port())
                    && request(0x04, dataBits | parity << 8 | stop << 11, port());
        }

        @Override
        protected byte[] received(byte[] transfer) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int packet = Math.max(in.getMaxPacketSize(), 64);
            for (int off = 0; off < transfer.length; off += packet)
                if (transfer.length - off > 2)
                    data.write(transfer, off + 2, Math.min(packet, transfer.length - off) - 2);
            return data.toByteArray();
        }
    }

    /** Silicon Labs CP210x chips: vendor requests to the interface. */
    static class Cp210x extends UsbSerialDevice {
        Cp210x(UsbDevice device, UsbDeviceConnection connection, UsbInterface usbInterface) {
            super(device, connection, usbInterface);
        }

        private boolean request(int request, int value, byte[] data) {
            return connection.controlTransfer(0x41, request, value, usbInterface.getId(), data, data == null ? 0 : data.length, 1000) >= 0;
        }

        @Override
        protected boolean start() {
            return request(0x00, 1, null) && request(0x07, 0x0303, null);
        }

        @Override
        protected boolean setLine() {
            int stop = stopBits == STOP_BITS_15 ? 1 : stopBits == STOP_BITS_2 ? 2 : 0;
            byte[] rate = { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24) };
            return request(0x1E, 0, rate) && request(0x03, stop | parity << 4 | dataBits << 8, null);
        }
    }

    /** CDC ACM devices and PL2303 chips: the class requests SET_LINE_CODING and SET_CONTROL_LINE_STATE. */
    static class Cdc extends UsbSerialDevice {
        Cdc(UsbDevice device, UsbDeviceConnection connection, UsbInterface usbInterface) {
            super(device, connection, usbInterface);
        }

        /** The communication interface, where the class requests go. */
        private int control() {
            for (int i = 0; i < device.getInterfaceCount(); i++)
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
                    return device.getInterface(i).getId();
            return usbInterface.getId();
        }

        @Override
        protected boolean start() {
            return connection.controlTransfer(0x21, 0x22, 0x0003, control(), null, 0, 1000) >= 0;
        }

        @Override
        protected boolean setLine() {
            int stop = stopBits == STOP_BITS_15 ? 1 : stopBits == STOP_BITS_2 ? 2 : 0;
            byte[] coding = { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) stop, (byte) parity, (byte) dataBits };
            return connection.controlTransfer(0x21, 0x20, 0, control(), coding, coding.length, 1000) >= 0;
        }
    }
}
