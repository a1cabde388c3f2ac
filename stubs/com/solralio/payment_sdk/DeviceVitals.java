/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the vital signs of the terminal.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class DeviceVitals {
    private final PrinterStatus printerStatus;

    DeviceVitals(PrinterStatus printerStatus) { this.printerStatus = printerStatus; }

    public PrinterStatus getPrinterStatus() { return printerStatus; }
}
