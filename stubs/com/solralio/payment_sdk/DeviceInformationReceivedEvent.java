/*
 * Stand-in for the Solralio payment SDK, which no registry serves: what the terminal tells of
 * itself when asked (TransactionManager.getDeviceInformation).
 */
package com.solralio.payment_sdk;

public class DeviceInformationReceivedEvent extends TransactionEvent {
    private final PsdkDeviceInformation device;
    private final String merchantId, terminalId;
    private final TransactionManagerState state;
    private final int debugMode;

    DeviceInformationReceivedEvent(PsdkDeviceInformation device, SimulatedTerminal terminal, TransactionManagerState state,
                                   int debugMode, Transaction transaction) {
        super("DEVICE_INFORMATION_RECEIVED_EVENT", 0, device.getModel(), transaction, null);
        this.device = device;
        this.merchantId = terminal.merchantId;
        this.terminalId = terminal.terminalId;
        this.state = state;
        this.debugMode = debugMode;
    }

    public String getAcquirerMerchantId() { return merchantId; }
    public String getAcquirerTerminalId() { return terminalId; }
    /** The address at which the SDK reaches the terminal. */
    public String getLogicalDeviceId() { return device.getAddress(); }
    public String getHardwareDeviceId() { return device.getSerialNumber(); }
    public String getPaymentApplicationName() { return device.getPaymentAppName(); }
    public String getPaymentApplicationVersion() { return device.getPaymentAppVersion(); }
    public TransactionManagerState getState() { return state; }
    public int getDebugMode() { return debugMode; }
}
