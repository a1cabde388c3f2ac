/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the outcomes of setting up a
 * Bluetooth terminal. The values that BTUtility returns.
 */
package com.solralio.payment_sdk;

public enum BluetoothSetupStatus {
    SUCCESS, BT_NOT_ENABLED, SAVED_DEVICE_NOT_CONNECTED, TETHERING_NOT_ENABLED, NETWORK_SCAN_FAILED
}
