/*
 * Stand-in for the Solralio payment SDK, which no registry serves: an event of the session, with
 * the session's transaction when there is one. Each event has a number of its own.
 */
package com.solralio.payment_sdk;

import java.util.concurrent.atomic.AtomicLong;

public class TransactionEvent extends CommerceEvent {
    private static final AtomicLong events = new AtomicLong();
    private final String eventId = String.valueOf(events.incrementAndGet());
    private final Transaction transaction;
    private final String invoiceId;

    TransactionEvent(String type, int status, String message) {
        this(type, status, message, null, null);
    }

    TransactionEvent(String type, int status, String message, Transaction transaction, String invoiceId) {
        super(type, status, message);
        this.transaction = transaction;
        this.invoiceId = invoiceId;
    }

    public Transaction getTransaction() { return transaction; }
    public String getSessionId() { return transaction != null ? transaction.getTransactionId() : null; }
    public String getEventId() { return eventId; }
    public String getInvoiceId() { return invoiceId; }
}
