/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the answer to an amount adjustment.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

import java.util.ArrayList;

public class AmountAdjustedEventResponse extends CommerceResponse {
    ArrayList<Object> adjustments = new ArrayList<>();

    public void setAdjustments(ArrayList<?> adjustments) { this.adjustments = new ArrayList<>(adjustments); }

    public static CommerceResponse asCommerceResponse(AmountAdjustedEventResponse response) { return response; }
}
