/*
 * Stand-in for the Solralio payment SDK, which no registry serves: a gift or stored value card.
 * Declared for the commerce layer to compile; the simulated terminal reads no such cards.
 */
package com.solralio.payment_sdk;

public class StoredValueCardInformation {
}
