/*
 * Stand-in for the Solralio payment SDK, which no registry serves: kinds of user input that the terminal asks for.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public enum InputType {
    ANY_KEY, CONFIRMATION, DECIMAL, EMAIL, NUMBER, PASSWORD, TEXT, SIGNATURE, MANAGER_APPROVAL, MENU_OPTIONS
}
