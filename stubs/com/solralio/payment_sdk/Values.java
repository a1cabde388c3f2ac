/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the values of a user input answer.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class Values {
    Boolean confirmed;
    String value;

    public void setConfirmed(boolean confirmed) { this.confirmed = confirmed; }
    public void setValue(String value) { this.value = value; }
}
