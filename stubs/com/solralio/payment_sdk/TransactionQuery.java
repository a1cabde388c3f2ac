/*
 * Stand-in for the Solralio payment SDK, which no registry serves: a query of the terminal's transactions.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class TransactionQuery {
    boolean lastTransaction;

    public static TransactionQuery create() { return new TransactionQuery(); }

    public void setQueryingLastTransaction(boolean lastTransaction) { this.lastTransaction = lastTransaction; }
}
