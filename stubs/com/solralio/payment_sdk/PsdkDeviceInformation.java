/*
 * Stand-in for the Solralio payment SDK, which no registry serves: what the terminal says of itself.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class PsdkDeviceInformation {
    private final String model, serialNumber, address, paymentAppName, paymentAppVersion;

    PsdkDeviceInformation(String model, String serialNumber, String address, String paymentAppName, String paymentAppVersion) {
        this.model = model;
        this.serialNumber = serialNumber;
        this.address = address;
        this.paymentAppName = paymentAppName;
        this.paymentAppVersion = paymentAppVersion;
    }

    public String getModel() { return model; }
    public String getSerialNumber() { return serialNumber; }
    public String getAddress() { return address; }
    public String getPaymentAppName() { return paymentAppName; }
    public String getPaymentAppVersion() { return paymentAppVersion; }

    /** The simulated terminals are reached over TCP/IP, so they have no Bluetooth MAC address. */
    public String getMacAddress() { return null; }
    public String getConnectionType() { return "tcpip"; }
}
