/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the listener that receives what the terminal reports.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public abstract class CommerceListener2 {
    public abstract void handleCommerceEvent(CommerceEvent event);
    public abstract void handleTransactionEvent(TransactionEvent event);
    public abstract void handleAmountAdjustedEvent(AmountAdjustedEvent event);
    public abstract void handleBasketAdjustedEvent(BasketAdjustedEvent event);
    public abstract void handleBasketEvent(BasketEvent event);
    public abstract void handleCardInformationReceivedEvent(CardInformationReceivedEvent event);
    public abstract void handleDeviceManagementEvent(DeviceManagementEvent event);
    public abstract void handleLoyaltyReceivedEvent(LoyaltyReceivedEvent event);
    public abstract void handlePaymentCompletedEvent(PaymentCompletedEvent event);
    public abstract void handleReceiptDeliveryMethodEvent(ReceiptDeliveryMethodEvent event);
    public abstract void handleStoredValueCardEvent(StoredValueCardEvent event);
    public abstract void handleUserInputEvent(UserInputEvent event);
    public abstract void handleReconciliationEvent(ReconciliationEvent event);
    public abstract void handleReconciliationsListEvent(ReconciliationsListEvent event);
    public abstract void handleTransactionQueryEvent(TransactionQueryEvent event);
    public abstract void handleHostAuthorizationEvent(HostAuthorizationEvent event);
    public abstract void handleHostFinalizeTransactionEvent(HostFinalizeTransactionEvent event);
    public abstract void handleNotificationEvent(NotificationEvent event);
    public abstract void handlePrintEvent(PrintEvent event);
    public abstract void handleStatus(Status status);
    public abstract void handleDeviceVitalsInformationEvent(DeviceVitalsInformationEvent event);
    public abstract void handlePinEvent(PinEvent event);
}
