/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the platform routines that the SDK engine calls.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public abstract class PlatformContextInterface {
}
