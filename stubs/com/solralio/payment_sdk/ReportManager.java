/*
 * Stand-in for the Solralio payment SDK, which no registry serves: transaction reports.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class ReportManager {
    private final TransactionManager tm;

    ReportManager(TransactionManager tm) { this.tm = tm; }

    /** Answers with a TransactionQueryEvent holding the terminal's last payment, if asked for. */
    public Status queryTransactions(TransactionQuery query) { return tm.query(query); }
}
