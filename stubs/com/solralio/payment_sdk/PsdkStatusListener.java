/*
 * Stand-in for the Solralio payment SDK, which no registry serves: a listener that is told the
 * SDK's status (STATUS_INITIALIZED once the terminal is reached); other events are logged.
 */
package com.solralio.payment_sdk;

public abstract class PsdkStatusListener extends CommerceListenerAdapter {
    public abstract void handleEvent(Status status);

    @Override
    public void handleStatus(Status status) {
        handleEvent(status);
    }
}
