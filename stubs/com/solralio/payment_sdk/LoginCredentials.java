/*
 * Stand-in for the Solralio payment SDK, which no registry serves: login credentials.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class LoginCredentials {
    public static LoginCredentials create() { return new LoginCredentials(); }
}
