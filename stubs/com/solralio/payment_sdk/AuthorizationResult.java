/*
 * Stand-in for the Solralio payment SDK, which no registry serves: payment outcomes.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public enum AuthorizationResult {
    AUTHORIZED, DECLINED, USER_CANCELLED, CANCELLED_EXTERNALLY, AUTHORIZED_EXTERNALLY, VOIDED, VOID_DECLINED,
    REFUNDED, REFUND_DECLINED, MERCHANT_ACTION_REQUIRED, DEVICE_CANCELLED, HOST_RESPONSE_TIMEOUT
}
