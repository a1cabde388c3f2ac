/*
 * Stand-in for the Solralio payment SDK, which no registry serves: host response types.
 * Declared for HostPaymentContext/HostResponse to compile; no caller names a value.
 */
package com.solralio.payment_sdk;

public enum HostResponseType {
}
