/*
 * Stand-in for the Solralio payment SDK, which no registry serves: card account types.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public enum AccountType {
    DEFAULT, CREDIT, DEBIT, PINLESS_DEBIT
}
