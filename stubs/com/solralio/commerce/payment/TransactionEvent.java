/*
 * Stand-in for the Solralio payment SDK's commerce layer, which no registry serves: an event of
 * the session, read through to the SDK's event. A subclass may read another event instead.
 */
package com.solralio.commerce.payment;

import com.solralio.commerce.Util;
import com.solralio.commerce.entities.Transaction;

public class TransactionEvent {
    private com.solralio.payment_sdk.TransactionEvent mPsdkComponent;

    protected TransactionEvent() {
    }

    public TransactionEvent(com.solralio.payment_sdk.TransactionEvent event) {
        mPsdkComponent = event;
    }

    public String getSessionId() { return mPsdkComponent.getSessionId(); }
    public int getStatus() { return mPsdkComponent.getStatus(); }
    public String getMessage() { return mPsdkComponent.getMessage(); }
    public String getEventId() { return mPsdkComponent.getEventId(); }
    public String getInvoiceId() { return mPsdkComponent.getInvoiceId(); }
    public String getType() { return mPsdkComponent.getType(); }

    public Transaction getTransaction() {
        com.solralio.payment_sdk.Transaction transaction = mPsdkComponent.getTransaction();
        return Util.getAsDeveloperSdk(transaction, () -> new Transaction(transaction));
    }
}
