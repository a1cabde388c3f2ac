/*
 * Stand-in for the Solralio payment SDK, which no registry serves: what a terminal scan reports
 * to its caller. Implemented by the caller; a status of 0 at the end means success.
 */
package com.solralio.payment_sdk;

public abstract class DeviceScanListenerInterface {
    public abstract void scanStarted();

    public abstract void deviceFound(String identifier, PsdkDeviceInformation information);

    public abstract void deviceLost(String identifier);

    public abstract void scanEnded(int status, String highLevelMessage);
}
