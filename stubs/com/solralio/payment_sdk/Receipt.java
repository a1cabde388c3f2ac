/*
 * Stand-in for the Solralio payment SDK, which no registry serves: a receipt made by the terminal.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class Receipt {
    private final ReceiptType type;
    private final String text;

    Receipt(ReceiptType type, String text) {
        this.type = type;
        this.text = text;
    }

    public ReceiptType getReceiptType() { return type; }
    public String getAsPlainText() { return text; }
    public String getAsHtml() { return "<pre>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</pre>"; }
}
