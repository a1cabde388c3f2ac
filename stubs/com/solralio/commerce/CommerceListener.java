/*
 * Stand-in for the Solralio payment SDK's commerce layer, which no registry serves: the listener
 * that a caller of the commerce TransactionManager extends. The SDK's events of the session
 * (log-in, session start and end, payment completion, device information) reach it as
 * TransactionEvents.
 */
package com.solralio.commerce;

import com.solralio.commerce.payment.DeviceInformationReceivedEvent;
import com.solralio.commerce.payment.TransactionEvent;
import com.solralio.payment_sdk.PaymentCompletedEvent;

public abstract class CommerceListener {
    private final com.solralio.payment_sdk.CommerceListener mPsdkComponent = new com.solralio.payment_sdk.CommerceListener() {
        @Override
        public void handleTransactionEvent(com.solralio.payment_sdk.TransactionEvent event) {
            CommerceListener.this.handleTransactionEvent(event instanceof com.solralio.payment_sdk.DeviceInformationReceivedEvent information
                    ? new DeviceInformationReceivedEvent(information) : new TransactionEvent(event));
        }

        @Override
        public void handlePaymentCompletedEvent(PaymentCompletedEvent event) {
            CommerceListener.this.handleTransactionEvent(new TransactionEvent(event));
        }
    };

    public com.solralio.payment_sdk.CommerceListener getPsdkComp() {
        return mPsdkComponent;
    }

    public abstract void handleTransactionEvent(TransactionEvent event);
}
