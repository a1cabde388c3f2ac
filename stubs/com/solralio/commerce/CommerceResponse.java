/*
 * Stand-in for the Solralio payment SDK's commerce layer, which no registry serves: an answer to
 * an event of the terminal, holding the SDK's answer.
 */
package com.solralio.commerce;

public class CommerceResponse {
    private final com.solralio.payment_sdk.CommerceResponse mPsdkComponent;

    public CommerceResponse(com.solralio.payment_sdk.CommerceResponse response) {
        mPsdkComponent = response;
    }

    public com.solralio.payment_sdk.CommerceResponse getPsdkComp_CommerceResponse() {
        return mPsdkComponent;
    }
}
