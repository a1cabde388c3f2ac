/*
 * Stand-in for the Solralio payment SDK's commerce layer, which no registry serves: the status of
 * a call, as the SDK gave it. A subclass may give its own values instead.
 */
package com.solralio.commerce;

public class Status {
    private final com.solralio.payment_sdk.Status mPsdkComponent;

    public Status(com.solralio.payment_sdk.Status status) {
        mPsdkComponent = status;
    }

    protected Status() {
        this(null);
    }

    /** A call's status here belongs to no session. */
    public String getSessionId() { return null; }
    public int getStatus() { return mPsdkComponent.getStatus(); }
    public String getType() { return mPsdkComponent.getType(); }
    public String getMessage() { return mPsdkComponent.getMessage(); }
}
