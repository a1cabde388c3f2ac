/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the base of the events, with their type, status and message.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class CommerceEvent {
    private final String type;
    private final int status;
    private final String message;

    CommerceEvent(String type, int status, String message) {
        this.type = type;
        this.status = status;
        this.message = message;
    }

    public String getType() { return type; }
    public int getStatus() { return status; }
    public String getMessage() { return message; }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + type + " " + status + " " + message + "]"; }
}
