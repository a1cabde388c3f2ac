/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the terminal adjusting the basket.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class BasketAdjustedEvent extends CommerceEvent {
    BasketAdjustedEvent(String message) { super("BASKET_ADJUSTED", 0, message); }

    public BasketAdjustedEventResponse generateBasketAdjustedEventResponse() { return new BasketAdjustedEventResponse(); }
}
