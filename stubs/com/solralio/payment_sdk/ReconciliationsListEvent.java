/*
 * Stand-in for the Solralio payment SDK, which no registry serves: an event from the terminal.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class ReconciliationsListEvent extends CommerceEvent {
    ReconciliationsListEvent(String type, int status, String message) {
        super(type, status, message);
    }
}
