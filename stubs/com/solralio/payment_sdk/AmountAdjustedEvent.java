/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the terminal adjusting the amount.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class AmountAdjustedEvent extends CommerceEvent {
    AmountAdjustedEvent(String message) { super("AMOUNT_ADJUSTED", 0, message); }

    public AmountAdjustedEventResponse generateAmountAdjustedEventResponse() { return new AmountAdjustedEventResponse(); }
}
