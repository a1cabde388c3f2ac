/*
 * Stand-in for the Solralio payment SDK's commerce layer, which no registry serves: the
 * transaction of a session, holding the SDK's, with the payments made in it.
 */
package com.solralio.commerce.entities;

import java.util.ArrayList;

public class Transaction {
    private final com.solralio.payment_sdk.Transaction mPsdkComponent;

    public Transaction(com.solralio.payment_sdk.Transaction transaction) {
        mPsdkComponent = transaction;
    }

    public com.solralio.payment_sdk.Transaction getPsdkComp_Transaction() {
        return mPsdkComponent;
    }

    public ArrayList<Payment> getPayments() {
        ArrayList<Payment> payments = new ArrayList<>();
        for (com.solralio.payment_sdk.Payment payment : mPsdkComponent.getPayments())
            payments.add(new Payment(payment));
        return payments;
    }

    /** The type of the session's first payment; null before there is one. */
    public String getTransactionType() {
        ArrayList<Payment> payments = getPayments();
        return payments.isEmpty() ? null : payments.get(0).getTransactionType();
    }
}
