/*
 * Stand-in for the Solralio payment SDK, which no registry serves: transaction manager states.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public enum TransactionManagerState {
    UNKNOWN, NOT_LOGGED_IN, LOGGING_IN, LOGGED_IN, SESSION_CLOSED, SESSION_OPENING, SESSION_OPEN, PAYMENT_PROCESSING
}
