/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the data of a card that the
 * terminal has read. Only the members that the till calls; the terminal itself is played by
 * SimulatedTerminal.
 */
package com.solralio.payment_sdk;

import java.util.HashMap;

public class CardInformation {
    final String pan, holder, brand;
    final PresentationMethod presentationMethod;
    final AccountType accountType;
    final HashMap<String, String> emvTags;

    CardInformation(String pan, String holder, String brand, PresentationMethod presentationMethod, AccountType accountType,
            HashMap<String, String> emvTags) {
        this.pan = pan;
        this.holder = holder;
        this.brand = brand;
        this.presentationMethod = presentationMethod;
        this.accountType = accountType;
        this.emvTags = emvTags;
    }

    public String getCardPan() { return pan; }
    public String getCardHolderName() { return holder; }
    public String getPaymentBrand() { return brand; }
    public PresentationMethod getPresentationMethod() { return presentationMethod; }
    public AccountType getAccountType() { return accountType; }
    public String getEncryptedPanKsn() { return null; }
    public String getIssuerId() { return null; }
    public HashMap<String, String> getEmvTags() { return emvTags; }
}
