/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the accessibility settings of the terminal.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public abstract class AccessibilityManager {
}
