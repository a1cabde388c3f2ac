/*
 * Overrides each CommerceListener2 handler listed here so that it writes one line to standard
 * output, built from the type, status and message of its argument. No handler keeps state, changes
 * its argument or calls back into the SDK. The adapter can be used as a plain tracing listener, or
 * as a base class whose subclasses override only the callbacks they need and keep the printed
 * trace for the rest.
 */
package com.solralio.payment_sdk;

public class CommerceListenerAdapter extends CommerceListener2 {
    private static final String TAG = "CommerceListenerAdapter";

    @Override
    public void handleCommerceEvent(CommerceEvent event) {
        // Each line is "Received event " followed by type, a colon, status, a space and message,
        // so type T, status S and message M print as "Received event T:S M". String concatenation
        // turns a null type, status or message into the text "null", but a null event throws
        // NullPointerException.
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleTransactionEvent(TransactionEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleAmountAdjustedEvent(AmountAdjustedEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleBasketAdjustedEvent(BasketAdjustedEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleBasketEvent(BasketEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleCardInformationReceivedEvent(CardInformationReceivedEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleDeviceManagementEvent(DeviceManagementEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleLoyaltyReceivedEvent(LoyaltyReceivedEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handlePaymentCompletedEvent(PaymentCompletedEvent event) {
        // Only type, status and message are read, so nothing else carried by the completion event
        // reaches the output.
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleReceiptDeliveryMethodEvent(ReceiptDeliveryMethodEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleStoredValueCardEvent(StoredValueCardEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleUserInputEvent(UserInputEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleReconciliationEvent(ReconciliationEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleReconciliationsListEvent(ReconciliationsListEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleTransactionQueryEvent(TransactionQueryEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleHostAuthorizationEvent(HostAuthorizationEvent event) {
        // This handler only logs and returns; it sends nothing back into the SDK.
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleHostFinalizeTransactionEvent(HostFinalizeTransactionEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleNotificationEvent(NotificationEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handlePrintEvent(PrintEvent event) {
        System.out.println("Received event " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handleStatus(Status status) {
        // handleStatus takes a Status rather than an event, and its line starts with "Received
        // status" so it can be told apart from event lines.
        System.out.println("Received status " + status.getType() + ":" + status.getStatus() + " " + status.getMessage());
    }

    @Override
    public void handleDeviceVitalsInformationEvent(DeviceVitalsInformationEvent event) {
        // This line and the PIN line below also use the "Received status" prefix even though their
        // arguments are events, so a filter on "Received event" will not match them.
        System.out.println("Received status " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }

    @Override
    public void handlePinEvent(PinEvent event) {
        System.out.println("Received status " + event.getType() + ":" + event.getStatus() + " " + event.getMessage());
    }
}
