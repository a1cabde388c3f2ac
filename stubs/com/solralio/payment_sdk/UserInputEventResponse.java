/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the answer to a user input request.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class UserInputEventResponse extends CommerceResponse {
    private Values values = new Values();
    boolean cancelled;

    public Values getResponseValues() { return values; }
    public void setCancelled() { cancelled = true; }
    public void setValues(Values values) { this.values = values; }
}
