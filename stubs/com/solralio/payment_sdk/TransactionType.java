/*
 * Stand-in for the Solralio payment SDK, which no registry serves: payment transaction types.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public enum TransactionType {
    PAYMENT, REFUND, VOID_TYPE
}
