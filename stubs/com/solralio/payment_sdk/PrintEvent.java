/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the terminal asking the app to print receipts.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

import java.util.Map;

public class PrintEvent extends CommerceEvent {
    private final Map<ReceiptType, Receipt> receipts;

    PrintEvent(Map<ReceiptType, Receipt> receipts) {
        super("PRINT_REQUEST", 0, null);
        this.receipts = receipts;
    }

    public Map<ReceiptType, Receipt> getReceipts() { return receipts; }
    public CommerceResponse generateEventResponse() { return new CommerceResponse(); }
}
