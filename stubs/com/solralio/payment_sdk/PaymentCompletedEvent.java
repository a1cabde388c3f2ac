/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the end of a payment, refund or void.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class PaymentCompletedEvent extends TransactionEvent {
    private final Payment payment;

    PaymentCompletedEvent(String type, int status, String message, Payment payment, Transaction transaction) {
        super(type, status, message, transaction, payment.getInvoice());
        this.payment = payment;
    }

    public Payment getPayment() { return payment; }
}
