/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the listener of its commerce
 * layer, one of the engine's listeners; what it doesn't handle is logged as the adapter does.
 */
package com.solralio.payment_sdk;

public abstract class CommerceListener extends CommerceListenerAdapter {
}
