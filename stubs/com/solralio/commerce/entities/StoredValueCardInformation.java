/*
 * Stand-in for the Solralio payment SDK's commerce layer, which no registry serves: a gift or
 * stored value card, holding the SDK's.
 */
package com.solralio.commerce.entities;

public class StoredValueCardInformation {
    private final com.solralio.payment_sdk.StoredValueCardInformation mPsdkComponent;

    public StoredValueCardInformation(com.solralio.payment_sdk.StoredValueCardInformation card) {
        mPsdkComponent = card;
    }

    public com.solralio.payment_sdk.StoredValueCardInformation getPsdkComp_StoredValueCardInformation() {
        return mPsdkComponent;
    }
}
