/*
 * Stand-in for the Solralio payment SDK's commerce layer, which no registry serves: the basket of
 * a session, holding the SDK's.
 */
package com.solralio.commerce.payment;

public class BasketManager {
    private final com.solralio.payment_sdk.BasketManager mPsdkComponent;

    public BasketManager(com.solralio.payment_sdk.BasketManager basketManager) {
        mPsdkComponent = basketManager;
    }
}
