/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the answer to a basket adjustment.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class BasketAdjustedEventResponse extends CommerceResponse {
    public static CommerceResponse asCommerceResponse(BasketAdjustedEventResponse response) { return response; }
}
