/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the basket of a session.
 * Declared for the commerce layer to compile; the simulated terminal keeps no basket.
 */
package com.solralio.payment_sdk;

public class BasketManager {
}
