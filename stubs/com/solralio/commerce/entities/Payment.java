/*
 * Stand-in for the Solralio payment SDK's commerce layer, which no registry serves: a payment,
 * holding the SDK's; its type is the name of the SDK's TransactionType.
 */
package com.solralio.commerce.entities;

import com.solralio.commerce.Util;
import com.solralio.payment_sdk.TransactionType;

public class Payment {
    private final com.solralio.payment_sdk.Payment mPsdkComponent;

    public Payment(com.solralio.payment_sdk.Payment payment) {
        mPsdkComponent = payment;
    }

    public com.solralio.payment_sdk.Payment getPsdkComp() {
        return mPsdkComponent;
    }

    public String getTransactionType() {
        TransactionType type = mPsdkComponent.getTransactionType();
        return type != null ? type.name() : null;
    }

    public void setTransactionType(String type) {
        mPsdkComponent.setTransactionType(Util.getEnumFromString(type, TransactionType.class));
    }
}
