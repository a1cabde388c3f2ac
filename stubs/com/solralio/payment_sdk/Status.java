/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the status of a call or of the SDK.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class Status extends CommerceEvent {
    Status(String type, int status, String message) {
        super(type, status, message);
    }
}
