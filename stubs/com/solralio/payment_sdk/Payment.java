/*
 * Stand-in for the Solralio payment SDK, which no registry serves: a payment, as the app asks
 * for it and as the terminal completes it. Only the members that the till calls; the terminal
 * itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class Payment {
    private final AmountTotals requestedAmounts = new AmountTotals();
    private String invoice, appSpecificData;

    AmountTotals amounts;
    TransactionType transactionType;
    AuthorizationResult authResult;
    AuthorizationMethod authorizationMethod;
    CardInformation card;
    boolean online;
    String timestamp, authCode, authResponseText, retrievalReferenceNumber, paymentId, reconciliationId;
    String acquirerName, merchantId, terminalId;
    final Map<ReceiptType, Receipt> receipts = new LinkedHashMap<>();

    public static Payment create() { return new Payment(); }

    public AmountTotals getRequestedAmounts() { return requestedAmounts; }
    public void setInvoice(String invoice) { this.invoice = invoice; }
    public String getInvoice() { return invoice; }
    public void setAppSpecificData(String appSpecificData) { this.appSpecificData = appSpecificData; }
    public String getAppSpecificData() { return appSpecificData; }

    public AmountTotals getAmounts() { return amounts; }
    public Decimal getPaymentAmount() { return amounts != null ? amounts.getTotal() : null; }
    public TransactionType getTransactionType() { return transactionType; }
    public void setTransactionType(TransactionType transactionType) { this.transactionType = transactionType; }
    public AuthorizationResult getAuthResult() { return authResult; }
    public AuthorizationMethod getAuthorizationMethod() { return authorizationMethod; }
    public CardInformation getCardInformation() { return card; }
    public boolean isOnline() { return online; }
    public String getTimestamp() { return timestamp; }
    public String getAuthCode() { return authCode; }
    public String getAuthResponseText() { return authResponseText; }
    public String getRetrievalReferenceNumber() { return retrievalReferenceNumber; }
    public String getPaymentId() { return paymentId; }
    public String getLocalPaymentId() { return paymentId; }
    public String getReconciliationId() { return reconciliationId; }
    public String getAcquirerName() { return acquirerName; }
    public String getMerchantId() { return merchantId; }
    public String getTerminalId() { return terminalId; }
    public Image getSignature() { return null; }
    public Map<ReceiptType, Receipt> getReceipts() { return receipts; }
}
