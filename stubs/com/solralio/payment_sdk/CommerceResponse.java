/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the answer that the app gives to an event.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class CommerceResponse {
    int status;
    String message;

    public void setSuccessful() { status = 0; }
    public void setStatus(int status) { this.status = status; }
    public void setMessage(String message) { this.message = message; }
}
