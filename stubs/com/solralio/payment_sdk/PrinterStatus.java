/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the built-in printer's states.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public enum PrinterStatus {
    OK, NO_PAPER, PAPER_LOW, PAPER_JAM, OUT_OF_ORDER
}
