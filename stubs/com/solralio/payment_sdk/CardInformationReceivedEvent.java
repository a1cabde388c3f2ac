/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the card data that the terminal has read.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class CardInformationReceivedEvent extends CommerceEvent {
    private final CardInformation card;

    CardInformationReceivedEvent(CardInformation card) {
        super("CARD_DATA_EVENT", 0, null);
        this.card = card;
    }

    public CardInformation getCardInformation() { return card; }
}
