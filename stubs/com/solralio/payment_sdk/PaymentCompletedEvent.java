/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the end of a payment, refund or void.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class PaymentCompletedEvent extends CommerceEvent {
    private final Payment payment;
    private final Transaction transaction;

    PaymentCompletedEvent(String type, int status, String message, Payment payment, Transaction transaction) {
        super(type, status, message);
        this.payment = payment;
        this.transaction = transaction;
    }

    public Payment getPayment() { return payment; }
    public Transaction getTransaction() { return transaction; }
}
