/*
 * Stand-in for the Solralio payment SDK, which no registry serves: how the card was presented.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public enum PresentationMethod {
    MAG_STRIPE, CHIP, CTLS_CARD, CTLS_PHONE, CTLS_MAG_STRIPE, KEYED, CHIP_SYNCHRONOUS
}
