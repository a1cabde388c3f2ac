/*
 * Stand-in for the Solralio payment SDK, which no registry serves: a connection that the app hands to the SDK.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public abstract class ConnectionInterface {
}
