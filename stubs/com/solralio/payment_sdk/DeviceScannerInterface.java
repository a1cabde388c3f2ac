/*
 * Stand-in for the Solralio payment SDK, which no registry serves: a scanner for terminals on the
 * network. Declared for BTUtility to compile; its scan is called only from code that nothing runs.
 */
package com.solralio.payment_sdk;

import java.util.HashMap;

public abstract class DeviceScannerInterface {
    public abstract void StartScan(DeviceScanListenerInterface listener, HashMap<String, String> parameters);
}
