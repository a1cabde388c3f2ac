/*
 * Stand-in for a Solralio card terminal, a device (reached through the Solralio payment SDK, which
 * no registry serves). It keeps the card held in front of its reader, the transactions it has
 * made and what its built-in printer has printed. The console's host actions and the tests play
 * the cardholder through presentCard/removeCard and the printer through setPrinterStatus.
 */
package com.solralio.payment_sdk;

import android.os.Build;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

public final class SimulatedTerminal {
    private static final SimulatedTerminal terminal = new SimulatedTerminal();
    private static final long CARD_WAIT_MS = 300_000;

    final String merchantId = "100200300";
    final String terminalId = "51005100";
    volatile PrinterStatus printerStatus = PrinterStatus.OK;

    private final SecureRandom random = new SecureRandom();
    private final List<Payment> history = new ArrayList<>();
    private final List<String> printed = new ArrayList<>();
    private CardInformation card;
    private int references;

    public static SimulatedTerminal get() {
        return terminal;
    }

    /**
     * Holds a card in front of the reader; it stays there until removed. The brand and the EMV
     * application follow from the PAN's first digit.
     */
    public synchronized void presentCard(String pan, String holder, String presentation) {
        // Only a leading 4 or 5 picks a brand here. Mastercard also issues PANs from 2221 to 2720,
        // and those get the brand CARD.
        boolean visa = pan.startsWith("4"), mastercard = pan.startsWith("5");
        String brand = visa ? "VISA" : mastercard ? "MASTERCARD" : "CARD";
        HashMap<String, String> emv = new HashMap<>();
        emv.put("9F06", visa ? "A0000000031010" : mastercard ? "A0000000041010" : "A0000000000000");
        emv.put("50", hex(brand));
        emv.put("95", "0000000000");
        emv.put("9B", "E800");
        emv.put("8A", hex("00"));
        emv.put("5F34", "01");
        // Under EMV, tag 9F26 holds the application cryptogram, which the card computes. Here it
        // is 16 random hex digits, drawn anew on each presentCard call.
        emv.put("9F26", String.format(Locale.ROOT, "%016X", random.nextLong()));
        card = new CardInformation(pan, holder, brand, PresentationMethod.valueOf(presentation), AccountType.CREDIT, emv);
        notifyAll();
    }

    public synchronized void removeCard() {
        card = null;
    }

    public void setPrinterStatus(PrinterStatus status) {
        printerStatus = status;
    }

    /** What the built-in printer has printed, oldest first. */
    public synchronized List<String> printed() {
        return new ArrayList<>(printed);
    }

    synchronized void print(String content) {
        printed.add(content);
    }

    /** The card in front of the reader, once there is one; null if aborted or none came. */
    synchronized CardInformation waitForCard(BooleanSupplier aborted) {
        long end = System.currentTimeMillis() + CARD_WAIT_MS;
        try {
            for (long now; card == null && !aborted.getAsBoolean() && (now = System.currentTimeMillis()) < end;)
                wait(end - now);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return aborted.getAsBoolean() ? null : card;
    }

    synchronized void wake() {
        notifyAll();
    }

    synchronized String nextReference() {
        return String.format(Locale.ROOT, "SL%08d", ++references);
    }

    synchronized Payment find(String reference) {
        for (Payment p : history)
            if (p.getAppSpecificData() != null && p.getAppSpecificData().equals(reference) && p.transactionType == TransactionType.PAYMENT)
                return p;
        return null;
    }

    synchronized Payment last() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    static PsdkDeviceInformation deviceInformation(String address) {
        String model = "Solralio".equals(Build.MANUFACTURER) ? Build.MODEL : "P630";
        return new PsdkDeviceInformation(model, String.format(Locale.ROOT, "SIM%05d", (address.hashCode() & 0x7FFFFFFF) % 100000),
                address, "Solralio Pay", "1.0.0");
    }

    /** The terminal's result of a payment, refund or void, with its receipts when a card was used. */
    synchronized Payment complete(Payment request, TransactionType type, CardInformation card, AuthorizationResult result, Transaction tx) {
        String reference = nextReference();
        boolean approved = result == AuthorizationResult.AUTHORIZED || result == AuthorizationResult.REFUNDED || result == AuthorizationResult.VOIDED;
        Payment p = Payment.create();
        p.setInvoice(request.getInvoice());
        String appData = request.getAppSpecificData();
        p.setAppSpecificData(appData != null && !appData.isEmpty() ? appData : reference);
        p.transactionType = type;
        p.authResult = result;
        p.card = card;
        p.online = true;
        p.authorizationMethod = card == null ? AuthorizationMethod.NONE
                : card.presentationMethod == PresentationMethod.CHIP ? AuthorizationMethod.PIN
                : card.presentationMethod == PresentationMethod.MAG_STRIPE ? AuthorizationMethod.SIGNATURE : AuthorizationMethod.NONE;
        p.amounts = request.getRequestedAmounts();
        p.timestamp = TransactionManager.now();
        p.paymentId = reference;
        p.reconciliationId = "1";
        p.acquirerName = "Solralio Acquiring";
        p.merchantId = merchantId;
        p.terminalId = terminalId;
        p.authResponseText = approved ? "Approved" : result == AuthorizationResult.USER_CANCELLED ? "Cancelled" : "Declined";
        if (approved) {
            p.authCode = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
            p.retrievalReferenceNumber = String.format(Locale.ROOT, "%012d", Math.abs(random.nextLong() % 1_000_000_000_000L));
        }
        if (card != null || type == TransactionType.VOID_TYPE) {
            for (ReceiptType copy : new ReceiptType[] { ReceiptType.CUSTOMER, ReceiptType.MERCHANT })
                p.receipts.put(copy, new Receipt(copy, receiptText(p, tx, copy)));
            history.add(p);
        }
        return p;
    }

    private String receiptText(Payment p, Transaction tx, ReceiptType copy) {
        StringBuilder b = new StringBuilder("SOLRALIO\n");
        b.append("TID: ").append(terminalId).append('\n').append(p.acquirerName).append('\n');
        b.append("MID: ").append(merchantId).append('\n');
        if (p.card != null) {
            String pan = p.card.pan;
            b.append(p.card.brand).append('\n').append("**** ").append(pan.substring(Math.max(0, pan.length() - 4))).append('\n');
            b.append("AID: ").append(p.card.emvTags.get("9F06")).append('\n');
            b.append("TVR: ").append(p.card.emvTags.get("95")).append('\n');
            b.append("TSI: ").append(p.card.emvTags.get("9B")).append('\n');
        }
        b.append(p.transactionType == TransactionType.PAYMENT ? "PURCHASE" : p.transactionType == TransactionType.REFUND ? "REFUND" : "VOID").append('\n');
        String currency = tx != null && tx.getCurrency() != null ? tx.getCurrency() + " " : "";
        b.append("TOTAL ").append(currency).append(TransactionManager.amount(p.amounts.getTotal())).append('\n');
        if (p.amounts.getGratuity() != null)
            b.append("TIP ").append(currency).append(TransactionManager.amount(p.amounts.getGratuity())).append('\n');
        b.append("REF: ").append(p.getAppSpecificData()).append('\n');
        b.append(p.authResponseText.toUpperCase(Locale.ROOT)).append(p.authCode != null ? " " + p.authCode : "").append('\n');
        b.append(copy).append(" COPY\n");
        return b.toString();
    }

    private static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray())
            b.append(String.format(Locale.ROOT, "%02X", (int) c));
        return b.toString();
    }
}
