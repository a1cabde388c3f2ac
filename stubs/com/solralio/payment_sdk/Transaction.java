/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the transaction of a session.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Transaction {
    private String currency;
    final String transactionId, acquirerMerchantId, acquirerTerminalId;
    final List<Payment> payments = new CopyOnWriteArrayList<>();

    Transaction(String transactionId, String acquirerMerchantId, String acquirerTerminalId) {
        this.transactionId = transactionId;
        this.acquirerMerchantId = acquirerMerchantId;
        this.acquirerTerminalId = acquirerTerminalId;
    }

    public void setCurrency(String currency) { this.currency = currency; }
    public String getCurrency() { return currency; }
    public String getTransactionId() { return transactionId; }
    public String getAcquirerMerchantId() { return acquirerMerchantId; }
    public String getAcquirerTerminalId() { return acquirerTerminalId; }
    /** The payments, refunds and voids made in this session, oldest first. */
    public List<Payment> getPayments() { return payments; }
}
