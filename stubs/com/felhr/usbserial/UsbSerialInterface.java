/*
 * Stand-in for the UsbSerial library (a modified fork that no registry serves): what a USB serial
 * port offers. Only the members that the till calls.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int STOP_BITS_1 = 1;
    int STOP_BITS_2 = 2;
    int STOP_BITS_15 = 3;
    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_MARK = 3;
    int PARITY_SPACE = 4;

    boolean open();

    void writeSync(byte[] data);

    void read(UsbReadCallback callback);

    void close();

    void setBaudRate(int baudRate);

    void setDataBits(int dataBits);

    void setStopBits(int stopBits);

    void setParity(int parity);

    interface UsbReadCallback {
        void onReceivedData(byte[] data);

        /** The port failed, as when the device is unplugged. */
        void onError();
    }
}
