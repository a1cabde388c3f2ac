/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the transaction manager. Its
 * calls return at once; what the terminal then does comes to the listener as events. Payments
 * wait for a card in front of the SimulatedTerminal. Only the members that the till and the SDK's
 * commerce layer call; what the simulated terminal can't do (stored value cards, its own display
 * and keypad, baskets) is refused with a failed status.
 */
package com.solralio.payment_sdk;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransactionManager {
    private final SimulatedPaymentSdk sdk;
    private final ReportManager reportManager = new ReportManager(this);
    private volatile TransactionManagerState state = TransactionManagerState.NOT_LOGGED_IN;
    private volatile Transaction transaction;
    private Thread payment;
    private volatile boolean aborted;
    private volatile int debugMode;
    private final List<CommerceListener2> sessionListeners = new CopyOnWriteArrayList<>();

    TransactionManager(SimulatedPaymentSdk sdk) {
        this.sdk = sdk;
    }

    synchronized void reset() {
        abort();
        state = TransactionManagerState.NOT_LOGGED_IN;
        transaction = null;
    }

    public TransactionManagerState getState() { return state; }
    public Transaction getTransaction() { return transaction; }
    public ReportManager getReportManager() { return reportManager; }

    private static Status ok(String call) {
        return new Status(call, 0, null);
    }

    public Status loginWithCredentials(LoginCredentials credentials) {
        state = TransactionManagerState.LOGGED_IN;
        sdk.post(l -> l.handleTransactionEvent(new TransactionEvent("LOGIN_COMPLETED", 0, "Logged in")));
        return ok("LOGIN");
    }

    /** Logs in with the listener as a general listener; the simulated terminal takes any user. */
    public Status login(CommerceListener listener, String userName, String password, String organization) {
        addGeneralListener(listener);
        return loginWithCredentials(LoginCredentials.create());
    }

    public boolean addGeneralListener(CommerceListener listener) {
        if (listener == null)
            return false;
        sdk.addListener(listener);
        return true;
    }

    public boolean removeGeneralListener(CommerceListener listener) {
        return sdk.listeners().remove(listener);
    }

    /** A session listener hears the events until its session ends; a general listener stays one. */
    public boolean addSessionListener(CommerceListener listener) {
        if (listener == null)
            return false;
        if (!sdk.listeners().contains(listener)) {
            sessionListeners.add(listener);
            sdk.addListener(listener);
        }
        return true;
    }

    public boolean removeSessionListener(CommerceListener listener) {
        sessionListeners.remove(listener);
        return removeGeneralListener(listener);
    }

    public List<CommerceListener2> getListeners() {
        return new ArrayList<>(sdk.listeners());
    }

    public boolean startSession(CommerceListener listener, Transaction transaction) {
        addSessionListener(listener);
        return startSession2(transaction);
    }

    /** Joins the session that is open, if it is the one named. */
    public boolean resumeSession(CommerceListener listener, String sessionId) {
        Transaction tx = transaction;
        if (state != TransactionManagerState.SESSION_OPEN || tx == null || !tx.getTransactionId().equals(sessionId))
            return false;
        return addSessionListener(listener);
    }

    /** The simulated terminal makes payments, refunds and voids. */
    public boolean isCapable(String capability) {
        return EnumSet.of(TransactionType.PAYMENT, TransactionType.REFUND, TransactionType.VOID_TYPE).stream()
                .anyMatch(type -> type.name().equals(capability));
    }

    public BasketManager getBasketManager() {
        return null;
    }

    public void setDebugMode(int debugMode) {
        this.debugMode = debugMode;
    }

    /** Answers with a DeviceInformationReceivedEvent. */
    public Status getDeviceInformation() {
        PsdkDeviceInformation device = sdk.getDeviceInformation();
        if (device == null)
            return new Status("DEVICE_INFORMATION", -1, "No terminal");
        TransactionManagerState now = state;
        Transaction tx = transaction;
        sdk.post(l -> l.handleTransactionEvent(new DeviceInformationReceivedEvent(device, SimulatedTerminal.get(), now, debugMode, tx)));
        return ok("DEVICE_INFORMATION");
    }

    /** Prints the payment's receipt of that type again; the terminal only prints. */
    public Status reprintReceipt(Payment payment, ReceiptType receiptType, DeliveryMethod deliveryMethod, String destination) {
        Receipt receipt = payment == null ? null : payment.getReceipts().get(receiptType);
        if (receipt == null || deliveryMethod != DeliveryMethod.PRINT)
            return new Status("REPRINT", -1, receipt == null ? "No such receipt" : "The terminal only prints");
        return print(receipt.getAsPlainText(), ContentType.TEXT, receiptType, deliveryMethod, destination);
    }

    private static Status unsupported(String call) {
        return new Status(call, -1, "Not supported by this terminal");
    }

    public Status activateStoredValueCard(Payment payment) { return unsupported("ACTIVATE_STORED_VALUE_CARD"); }
    public Status loadStoredValueCard(Payment payment) { return unsupported("LOAD_STORED_VALUE_CARD"); }
    public Status unloadStoredValueCard(Payment payment) { return unsupported("UNLOAD_STORED_VALUE_CARD"); }
    public Status getStoredValueCardBalance(StoredValueCardInformation card) { return unsupported("STORED_VALUE_CARD_BALANCE"); }
    public Status presentUserOptions(String title, ArrayList<String> options) { return unsupported("PRESENT_USER_OPTIONS"); }
    public Status requestUserInput(InputType inputType, String prompt, String defaultValue) { return unsupported("REQUEST_USER_INPUT"); }
    public Status presentCustomerContent(String content, ContentType type, int minDisplayTime) { return unsupported("PRESENT_CUSTOMER_CONTENT"); }
    public Status requestCardToken() { return unsupported("REQUEST_CARD_TOKEN"); }
    public Status requestCardData(String prompt, ArrayList<PresentationMethod> methods) { return unsupported("REQUEST_CARD_DATA"); }

    public Status logout() {
        state = TransactionManagerState.NOT_LOGGED_IN;
        sdk.post(l -> l.handleTransactionEvent(new TransactionEvent("LOGOUT_COMPLETED", 0, "Logged out")));
        return ok("LOGOUT");
    }

    public boolean startSession2(Transaction unused) {
        if (state != TransactionManagerState.LOGGED_IN && state != TransactionManagerState.SESSION_CLOSED)
            return false;
        SimulatedTerminal device = SimulatedTerminal.get();
        transaction = new Transaction(device.nextReference(), device.merchantId, device.terminalId);
        state = TransactionManagerState.SESSION_OPEN;
        Transaction tx = transaction;
        sdk.post(l -> l.handleTransactionEvent(new TransactionEvent("SESSION_STARTED", 0, "Session started", tx, null)));
        return true;
    }

    public boolean endSession() {
        if (state != TransactionManagerState.SESSION_OPEN)
            return false;
        state = TransactionManagerState.SESSION_CLOSED;
        Transaction tx = transaction;
        sdk.post(l -> l.handleTransactionEvent(new TransactionEvent("SESSION_ENDED", 0, "Session ended", tx, null)));
        List<CommerceListener2> ended = new ArrayList<>(sessionListeners);
        sessionListeners.clear();
        sdk.afterEvents(() -> sdk.listeners().removeAll(ended));
        return true;
    }

    public Status startPayment(Payment request) {
        return run(request, TransactionType.PAYMENT, "TRANSACTION_PAYMENT_COMPLETED");
    }

    public Status processRefund(Payment request) {
        return run(request, TransactionType.REFUND, "TRANSACTION_ENDED");
    }

    public Status processVoid(Payment request) {
        return run(request, TransactionType.VOID_TYPE, "TRANSACTION_ENDED");
    }

    /** Runs a payment, refund or void on a thread of its own; it ends in a PaymentCompletedEvent. */
    private synchronized Status run(Payment request, TransactionType type, String endEvent) {
        if (state != TransactionManagerState.SESSION_OPEN)
            return new Status(type.name(), -1, "No session open");
        if (payment != null && payment.isAlive())
            return new Status(type.name(), -6, "Terminal busy");
        Transaction tx = transaction;
        aborted = false;
        payment = new Thread(() -> {
            Payment result = type == TransactionType.VOID_TYPE ? voidPayment(request, tx) : cardPayment(request, type, tx);
            int status = result.authResult == AuthorizationResult.USER_CANCELLED ? -11 : 0;
            tx.payments.add(result);
            sdk.post(l -> l.handlePaymentCompletedEvent(new PaymentCompletedEvent(endEvent, status, result.authResponseText, result, tx)));
        }, "psdk-payment");
        payment.start();
        return ok(type.name());
    }

    private Payment cardPayment(Payment request, TransactionType type, Transaction tx) {
        SimulatedTerminal device = SimulatedTerminal.get();
        sdk.post(l -> l.handleNotificationEvent(new NotificationEvent(NotificationType.WAITING_FOR_CARD, "Present card")));
        CardInformation card = device.waitForCard(() -> aborted);
        if (card == null)
            return device.complete(request, type, null, AuthorizationResult.USER_CANCELLED, tx);
        sdk.post(l -> l.handleCardInformationReceivedEvent(new CardInformationReceivedEvent(card)));
        sdk.post(l -> l.handleNotificationEvent(new NotificationEvent(NotificationType.HOST_STARTING, null)));
        sdk.post(l -> l.handleNotificationEvent(new NotificationEvent(NotificationType.HOST_RESPONSE_RECEIVED, null)));
        return device.complete(request, type, card, type == TransactionType.REFUND ? AuthorizationResult.REFUNDED : AuthorizationResult.AUTHORIZED, tx);
    }

    private Payment voidPayment(Payment request, Transaction tx) {
        SimulatedTerminal device = SimulatedTerminal.get();
        Payment original = device.find(request.getAppSpecificData());
        if (original == null || original.transactionType != TransactionType.PAYMENT || original.authResult != AuthorizationResult.AUTHORIZED)
            return device.complete(request, TransactionType.VOID_TYPE, null, AuthorizationResult.VOID_DECLINED, tx);
        request.getRequestedAmounts().setTotal(original.getAmounts().getTotal());
        request.getRequestedAmounts().setGratuity(original.getAmounts().getGratuity());
        request.getRequestedAmounts().setCashback(original.getAmounts().getCashback());
        request.getRequestedAmounts().setTax(original.getAmounts().getTax());
        Payment voided = device.complete(request, TransactionType.VOID_TYPE, original.card, AuthorizationResult.VOIDED, tx);
        original.authResult = AuthorizationResult.VOIDED;
        return voided;
    }

    /** Cancels the payment that waits for a card. */
    public Status abort() {
        Thread p = payment;
        if (p == null || !p.isAlive())
            return new Status("ABORT", -1, "No transaction in progress");
        aborted = true;
        SimulatedTerminal.get().wake();
        return ok("ABORT");
    }

    Status query(TransactionQuery query) {
        List<Payment> payments = new ArrayList<>();
        Payment last = SimulatedTerminal.get().last();
        if (query.lastTransaction && last != null)
            payments.add(last);
        Transaction tx = transaction;
        sdk.post(l -> l.handleTransactionQueryEvent(new TransactionQueryEvent(payments, tx)));
        return ok("QUERY");
    }

    public Status requestDeviceVitals() {
        DeviceVitals vitals = new DeviceVitals(SimulatedTerminal.get().printerStatus);
        sdk.post(l -> l.handleDeviceVitalsInformationEvent(new DeviceVitalsInformationEvent(vitals)));
        return ok("DEVICE_VITALS");
    }

    /** Prints on the terminal's own printer. */
    public Status print(String content, ContentType contentType, ReceiptType receiptType, DeliveryMethod deliveryMethod, String recipient) {
        SimulatedTerminal device = SimulatedTerminal.get();
        PrinterStatus printer = device.printerStatus;
        if (printer == PrinterStatus.OK)
            device.print(content);
        int status = printer == PrinterStatus.OK ? 0 : -1;
        sdk.post(l -> l.handleCommerceEvent(new CommerceEvent("RECEIPT_PRINTED", status, status == 0 ? "Printed" : "Printer " + printer)));
        return ok("PRINT");
    }

    /** The simulated terminal sends no events that ask for an answer; answers are accepted. */
    public Status sendEventResponse(CommerceResponse response) {
        return ok("EVENT_RESPONSE");
    }

    public Status sendInputResponse(UserInputEventResponse response) {
        return ok("INPUT_RESPONSE");
    }

    static String amount(Decimal d) {
        return d == null ? "0.00" : BigDecimal.valueOf(d.getValue(), d.getScale()).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).toString();
    }
}
