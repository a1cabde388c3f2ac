/*
 * Stand-in for the Solralio payment SDK, which no registry serves: receipt delivery methods.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public enum DeliveryMethod {
    PRINT, EMAIL, SMS, NONE
}
