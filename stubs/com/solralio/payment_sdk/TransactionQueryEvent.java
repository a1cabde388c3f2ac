/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the answer to a transaction query.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

import java.util.List;

public class TransactionQueryEvent extends CommerceEvent {
    private final List<Payment> payments;
    private final Transaction transaction;

    TransactionQueryEvent(List<Payment> payments, Transaction transaction) {
        super("TransactionQueryEvent", 0, payments.isEmpty() ? "No transactions" : null);
        this.payments = payments;
        this.transaction = transaction;
    }

    public List<Payment> getPayments() { return payments; }
    public Transaction getTransaction() { return transaction; }
}
