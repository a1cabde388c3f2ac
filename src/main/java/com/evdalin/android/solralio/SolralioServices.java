/*
 * Connects a till's terminal and printer services to an Android payment SDK.
 * SolralioTerminalService runs purchase, refund, reversal and recovery commands on an executor.
 * Each SDK request goes through call(), which starts the request and then waits for the matching
 * event; TerminalEventListener delivers that event to handleEvent, which stores it in a shared
 * event map. The results become receipts built from SDK payment data, EMV tags and parsed receipt
 * text, which are sent to the till or printed on the terminal. A shared-preferences key marks the
 * transaction in flight, so a successful payment left behind by a crash can be voided at the next
 * open. SolralioPrinterService renders till receipts to bitmaps and prints them through the
 * terminal service.
 */
package com.evdalin.android.solralio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;

import com.evdalin.android.AndroidPrinter;
import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.AbstractCommandHandler.CommandError;
import com.evdalin.till.pi.AbstractCommandHandler.CommandException;
import com.evdalin.till.pi.Comm;
import com.evdalin.till.pi.TLV;
import com.evdalin.till.pi.TerminalService;
import com.evdalin.till.pi.TillPrinter;
import com.evdalin.till.pi.TillPrinterService;
import com.evdalin.util.Base64;
import com.evdalin.util.ByteUtils;
import com.evdalin.util.IOUtils;
import com.solralio.payment_sdk.AmountAdjustedEvent;
import com.solralio.payment_sdk.AmountAdjustedEventResponse;
import com.solralio.payment_sdk.AmountTotals;
import com.solralio.payment_sdk.AuthorizationMethod;
import com.solralio.payment_sdk.AuthorizationResult;
import com.solralio.payment_sdk.BasketAdjustedEvent;
import com.solralio.payment_sdk.BasketAdjustedEventResponse;
import com.solralio.payment_sdk.CardInformation;
import com.solralio.payment_sdk.CardInformationReceivedEvent;
import com.solralio.payment_sdk.CommerceEvent;
import com.solralio.payment_sdk.CommerceListenerAdapter;
import com.solralio.payment_sdk.CommerceResponse;
import com.solralio.payment_sdk.ContentType;
import com.solralio.payment_sdk.Decimal;
import com.solralio.payment_sdk.DeliveryMethod;
import com.solralio.payment_sdk.DeviceVitalsInformationEvent;
import com.solralio.payment_sdk.InputType;
import com.solralio.payment_sdk.LoginCredentials;
import com.solralio.payment_sdk.NotificationEvent;
import com.solralio.payment_sdk.Payment;
import com.solralio.payment_sdk.PaymentCompletedEvent;
import com.solralio.payment_sdk.PaymentSdk;
import com.solralio.payment_sdk.PrintEvent;
import com.solralio.payment_sdk.PsdkDeviceInformation;
import com.solralio.payment_sdk.PsdkLogLevel;
import com.solralio.payment_sdk.ReceiptType;
import com.solralio.payment_sdk.RequestParameters;
import com.solralio.payment_sdk.Transaction;
import com.solralio.payment_sdk.TransactionEvent;
import com.solralio.payment_sdk.TransactionManager;
import com.solralio.payment_sdk.TransactionManagerState;
import com.solralio.payment_sdk.TransactionQuery;
import com.solralio.payment_sdk.TransactionQueryEvent;
import com.solralio.payment_sdk.UserInputEvent;
import com.solralio.payment_sdk.UserInputEventResponse;
import com.solralio.payment_sdk.Values;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SolralioServices {
    private static final Logger logger = LoggerFactory.getLogger(SolralioServices.class);

    /**
     * Returns the first non-null argument, or null when every argument is null or the array itself
     * is null. For example, ifNotNull(null, 300) gives 300 and ifNotNull(cac, "") gives "" only
     * when cac is null.
     */
    @SafeVarargs
    private static <T> T ifNotNull(T ... values) {
        T result = null;
        for (int i = 0; (values != null) && (i < values.length) && (result == null); i++) {
            result = values[i];
        }
        return result;
    }

    /**
     * Returns the first argument that is neither null nor empty. If none qualifies, it returns the
     * last argument it looked at, which can be null or empty. ifNotEmpty("", "x") gives "x".
     * ifNotEmpty("", null) gives null, which is how the callers turn empty SDK strings into null.
     * With a single argument the value is returned unchanged.
     */
    private static String ifNotEmpty(String ... values) {
        String result = null;
        for (int i = 0; (values != null) && (i < values.length) && ((result == null) || (result.isEmpty())); i++) {
            result = values[i];
        }
        return result;
    }

    /**
     * Runs payment commands against a networked terminal through the payment SDK. Callers set up
     * the SDK lazily: openPSDKIfRequired() initializes, logs in if needed and runs crash recovery.
     * Each command then starts a session, processes the payment, delivers or prints receipts and
     * ends the session. Every blocking SDK operation is funnelled through call(), which also uses
     * the executor passed in here.
     */
    public static abstract class SolralioTerminalService extends TerminalService {
        /**
         * Timeout in milliseconds for steps that may wait on the customer or on till dialogs, such
         * as payments, refunds, voids via processPayment/processRefund and the purchase receipt
         * send.
         */
        private static final int defaultInteractiveTimeout = 300 * 1000;
        private static final int defaultNonInteractiveTimeout = 30 * 1000;

        /**
         * Static, so all service instances share the most recent successful payments. It is kept
         * newest first and capped at 100 entries by cachePayment(). It lets reversal() find the
         * original payment by its reference.
         */
        private static final LinkedList<Payment> cachedPayments = new LinkedList<>();

        /**
         * The terminal's network address. It is passed to the SDK as the TCP/IP device address and
         * is the fallback suffix of terminalName when the device reports no serial number.
         */
        private final String address;
        private final Context context;
        /**
         * Runs both the transaction task and every SDK request made by call(). While the
         * transaction task waits inside call(), the executor must be able to run a second task
         * concurrently, or the request never starts and the wait ends in a timeout.
         */
        private final ExecutorService executor;

        /**
         * Starts as a fixed brand string and is replaced in openPSDK() by model plus serial. It is
         * shown as the title suffix of dialogs raised for terminal user input.
         */
        private String terminalName;
        /**
         * Starts as an already completed future, because the anonymous subclass runs itself in its
         * initializer. This makes isDone() true, so the first triggerTerminalTransaction() is not
         * refused as "in progress".
         */
        private Future<?> triggerThread = new FutureTask<Void>(() -> {}, null) {{ run(); }};

        /**
         * Latest event per SDK event type string, filled by handleEvent() from the listener
         * thread. It doubles as the monitor that call() waits on and that handleEvent() notifies.
         */
        private final Map<String,Object> eventMap = new HashMap<>();

        /**
         * sdk and tm are both non-null only while the SDK is open. tearDown() nulls them together,
         * and openPSDKIfRequired() reopens when either is null.
         */
        private PaymentSdk sdk;
        private TransactionManager tm;

        /**
         * Persists the request ID of the transaction being processed in default shared preferences
         * for the lifetime of a try-with-resources block. If the app dies inside the block,
         * close() never runs and the key survives, so processCrashRecovery() can find it at the
         * next open.
         */
        private class PSDKCrashHandler implements Closeable {
            private final SharedPreferences appPref;
            private final String keyName;

            /**
             * A non-null requestID writes the marker. A null requestID only opens the handler to
             * read a marker left by an earlier run. The key is unique per device: the serial
             * number, else the address, else empty when no device information is available.
             */
            public PSDKCrashHandler(PsdkDeviceInformation devInfo, String requestID) {
                String id = (devInfo != null) ? ifNotEmpty(devInfo.getSerialNumber(), devInfo.getAddress()) : "";
                appPref = PreferenceManager.getDefaultSharedPreferences(context);
                keyName = getClass().getName() + "." + id;
                if (requestID != null)
                    appPref.edit().putString(keyName, requestID).apply();
            }
            public String getRequestID() {
                return appPref.getString(keyName, null);
            }
            /**
             * Removes the marker, so a transaction that returns or throws normally is not treated
             * as crashed later.
             */
            public void close() {
                appPref.edit().remove(keyName).apply();
            }
        }

        public SolralioTerminalService(AbstractCommandHandler commandHandler, Context context, ExecutorService executor, String address, String id, String description) {
            super(commandHandler, id, description, EnumSet.of(AbstractCommandHandler.Service.Hint.SOLRALIO));
            this.address = address;
            this.context = context;
            this.executor = executor;
            this.terminalName = "Solralio";
        }

        /**
         * True only on devices whose manufacturer string matches exactly and whose model,
         * upper-cased with the root locale, is one of the three listed models.
         */
        public static boolean locallyAvailable() {
            return Build.MANUFACTURER.equals("Solralio") &&
                    Build.MODEL.toUpperCase(Locale.ROOT).matches("CM5P|P630|T650P");
        }

        /**
         * Initializes the SDK with a 10 second timeout and logs in when the transaction manager
         * reports NOT_LOGGED_IN. It then refreshes terminalName and the reported device info, and
         * voids a payment left by a crash. Any failure closes the service and tears the SDK down
         * before the exception propagates. Because of precise rethrow, the catch of Exception can
         * still declare only IOException.
         */
        protected synchronized void openPSDK() throws IOException {
            try {
                initialize(address, 10000, true);
                if ((tm != null) && (tm.getState() == TransactionManagerState.NOT_LOGGED_IN)) {
                    try {
                        login(true);
                    } catch (CommandException e) {
                        // A service error during login is reported to the till as a configuration
                        // error. Other command errors, such as DEVICE_BUSY, pass through
                        // unchanged.
                        if (e.hasErrorCode(CommandError.SERVICE_ERROR)) {
                            throw new CommandException(TerminalCommandError.CONFIGURATION_ERROR, e.getMessage(), e);
                        } else {
                            throw e;
                        }
                    }
                }

                PsdkDeviceInformation devInfo = sdk.getDeviceInformation();
                if (devInfo != null) {
                    // For example, model "ab" and serial "123" give "AB-123". An empty model gives
                    // "V-123", and an empty serial gives "AB-" followed by the address.
                    terminalName = ifNotEmpty(devInfo.getModel(), "V").toUpperCase(Locale.ROOT) + "-" + ifNotEmpty(devInfo.getSerialNumber(), address);
                    deviceInfoUpdated(terminalName, ifNotEmpty(devInfo.getModel()), String.format("%s (%s)", devInfo.getPaymentAppVersion(), devInfo.getPaymentAppName()));
                    processCrashRecovery(devInfo);
                }
            } catch (Exception e) {
                // close() runs first and closePSDK() runs even if close() throws, so the SDK is
                // always released on a failed open.
                try {
                    close();
                } finally {
                    closePSDK();
                }
                throw e;
            }
        }

        /**
         * Reopens only when the SDK or its transaction manager is missing. An open SDK is reused
         * even if it has since logged out, and startSessionIfRequired() then only opens sessions
         * from LOGGED_IN or SESSION_CLOSED.
         */
        protected synchronized void openPSDKIfRequired() throws IOException {
            if ((sdk == null) || (tm == null)) {
                openPSDK();
            }
        }

        /**
         * Never throws. tearDown() clears sdk and tm in its finally block even when the SDK call
         * fails, so a later openPSDKIfRequired() always starts afresh.
         */
        protected synchronized void closePSDK() {
            try {
                tearDown(false);
            } catch (Exception e) {
                logger.error("closePSDK() failed: {}", e.getMessage());
            }
        }

        /**
         * The running transaction task is cancelled with interruption even when the superclass
         * close fails. Waits inside call() then end with an InterruptedIOException.
         */
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                triggerThread.cancel(true);
            }
        }

        /**
         * Validates the command and refuses to overlap transactions on the caller's thread, so
         * those errors reach the caller directly. Everything after submit runs on the executor,
         * and its failures are reported only through failTransaction().
         */
        protected void triggerTerminalTransaction(TransactionOptions options) throws IOException {
            setLogLevel();

            if (options.command != TransactionOptions.Command.PURCHASE && options.command != TransactionOptions.Command.REFUND && options.command != TransactionOptions.Command.REVERSAL && options.command != TransactionOptions.Command.RECOVER) {
                throw new CommandException(TerminalCommandError.UNSUPPORTED_TRANSACTION_TYPE, "Unsupported transaction type: " + options.command);
            }

            if (!triggerThread.isDone()) {
                throw new CommandException(TerminalCommandError.TRANSACTION_IN_PROGRESS, "Transaction is already in progress!");
            }

            // The task needs this sequence: begin, open SDK, start session, process, end session,
            // report outcome, end transaction. The session must be open with a current transaction
            // before processTerminalTransaction() sets the currency on it.
            triggerThread = executor.submit(() -> {
                try {
                    try {
                        beginTransaction(options.command);
                        ecrMayCancelTerminalTransaction(false);

                        reportCustomerDialog(CustomerDialog.PLEASE_WAIT);
                        openPSDKIfRequired();
                        startSessionIfRequired();

                        if ((tm == null) || (tm.getState() != TransactionManagerState.SESSION_OPEN) || (tm.getTransaction() == null)) {
                            throw new IllegalStateException("Unexpected PSDK state " + (tm != null ? tm.getState() : null));
                        }

                        TransactionOutcome outcome = processTerminalTransaction(options);

                        // The session is ended without throwing, so a failing end does not turn a
                        // finished payment into a failed command. The one second pause separates
                        // the reported outcome from the end of the transaction.
                        endSession(false);
                        ecrMayCancelTerminalTransaction(false);
                        reportTransactionOutcome(options.command, outcome);
                        Thread.sleep(1000);
                        // Success is passed as true for OK and any outcome other than ABORTED or
                        // FAILED.
                        endTransaction(options.command, outcome != TransactionOutcome.ABORTED && outcome != TransactionOutcome.FAILED);

                    } catch (Exception e) {
                        logger.error("Command {} failed: {}", options.command, e.getMessage(), e);
                        try {
                            // The till hears of the failure even when ending the session fails too.
                            try {
                                endSession(false);
                            } finally {
                                failTransaction(options.command, e);
                            }
                        } finally {
                            // Only non-command errors reset the link: I/O failures, timeouts,
                            // interruptions and unexpected SDK states close the command handler
                            // and the SDK. CommandException failures keep both open for the next
                            // command. The IOException raised for status -5 in
                            // processTerminalTransaction() is therefore one that resets the link.
                            if (!(e instanceof CommandException)) {
                                commandHandler.close();
                                closePSDK();
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Catches anything escaping the error handling itself, so the failure is
                    // logged instead of being held unseen in the discarded Future.
                    logger.error("Unexpected exception in triggerTerminalTransaction for command {}", options.command, t);
                }
            });
        }

        /**
         * Asks the SDK to abort only while a transaction task is still running. The running call()
         * then ends when the SDK delivers its completion event with an aborting status.
         */
        protected void cancelTerminalTransaction() {
            setLogLevel();
            if ((tm != null) && !triggerThread.isDone()) {
                com.solralio.payment_sdk.Status abort = tm.abort();
                logger.info("Transaction cancelled: {}: {}", abort.getStatus(), abort.getMessage());
            }
        }

        /**
         * The bitmap is encoded as PNG (the quality argument does not affect lossless PNG) and
         * embedded as a base64 data URI in HTML. It is printed by the terminal as a DOCUMENT
         * receipt, and a non-zero print status throws.
         */
        public void printBitmap(Bitmap bitmap) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            String html = "<img src=\"data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), false) + "\">";
            print(html, null, ReceiptType.DOCUMENT, true);
        }

        public EnumSet<TillPrinter.PrinterStatus> getPrinterStatus() throws IOException {
            // Fetches device vitals with the five second timeout and throwing on error, then maps
            // the SDK printer status to at most one till printer flag. OK maps to an empty set.
            com.solralio.payment_sdk.PrinterStatus status = requestDeviceVitals(true).getDeviceVitals().getPrinterStatus();

            switch (status) {
                case OK:
                    return EnumSet.noneOf(TillPrinter.PrinterStatus.class);
                case NO_PAPER:
                    return EnumSet.of(TillPrinter.PrinterStatus.OUT_OF_PAPER);
                case PAPER_LOW:
                    return EnumSet.of(TillPrinter.PrinterStatus.ALMOST_OUT_OF_PAPER);
                case PAPER_JAM:
                    return EnumSet.of(TillPrinter.PrinterStatus.RECOVERABLE_ERROR);
                case OUT_OF_ORDER:
                    return EnumSet.of(TillPrinter.PrinterStatus.UNRECOVERABLE_ERROR);
                default:
                    throw new IOException("Unexpected PSDK printer status " + status);
            }
        }

        /**
         * Sets the till's currency on the open SDK transaction, then dispatches to the command
         * method while the crash marker holds the request ID. The marker is cleared as soon as the
         * command method returns or throws, so after that the outcome is only classified by
         * status.
         */
        private TransactionOutcome processTerminalTransaction(TransactionOptions options) throws IOException {
            tm.getTransaction().setCurrency(options.currencyCode);

            PaymentResult pr;
            TransactionOutcome outcome = TransactionOutcome.OK;

            // The marker covers the payment and the receipt handling inside each command method. A
            // crash at any point in that span leaves the request ID for processCrashRecovery().
            try (PSDKCrashHandler crashHandler = new PSDKCrashHandler(sdk.getDeviceInformation(), options.requestID)) {
                switch (options.command) {
                    case PURCHASE:
                        pr = purchase(options);
                        break;
                    case REFUND:
                        pr = refund(options);
                        break;
                    case REVERSAL:
                        pr = reversal(options);
                        break;
                    case RECOVER:
                        pr = recover(options);
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported operation " + options.command);
                }
            }

            // A successful payment is cached for later reversals. Statuses -11 and -12 are
            // reported as ABORTED, and any other unsuccessful result, including status 0 with a
            // declined auth result, is FAILED.
            int status = pr.getStatus();
            if (isSuccessfulPaymentStatus(pr)) {
                cachePayment(pr.getPayment());
            } else if ((status == -11) || (status == -12)) {
                outcome = TransactionOutcome.ABORTED;
            } else if (status == -5) {
                // Status -5 sends a TILL_DISCONNECT to the till and then throws a plain
                // IOException, so the transaction task also closes the command handler and the
                // SDK.
                executeCommand(new TLV(TLV.Tag.TILL_DISCONNECT, Collections.emptyList()), 0);
                throw new IOException(pr.getMessage());
            } else {
                outcome = TransactionOutcome.FAILED;
            }

            return outcome;
        }

        /**
         * The till may cancel only while processPayment() runs. The payment is started with
         * throwOnError false, so a decline returns a result that reportPaymentStatus() and the
         * caller classify. If the receipt was not delivered to the till, the terminal's own
         * receipts are printed.
         */
        private PaymentResult purchase(TransactionOptions options) throws IOException {
            Payment txPayment = toPayment(options);

            ecrMayCancelTerminalTransaction(true);
            reportCustomerDialog(CustomerDialog.PLEASE_WAIT);
            PaymentResult pr = new PaymentResult(processPayment(txPayment, false), null);
            ecrMayCancelTerminalTransaction(false);
            reportPaymentStatus(pr);

            Receipt receipt = null;
            if (options.sendReceipt && pr.hasReceipt()) {
                try {
                    // The purchase receipt send uses the 300 second interactive timeout. The other
                    // commands use the 30 second one.
                    receipt = createReceipt(options, pr, null).send(defaultInteractiveTimeout);
                } catch (InterruptedIOException e) {
                    throw e;
                } catch (Exception e) {
                    logger.warn("purchase() failed to send receipt: {}", e.getMessage(), e);
                    // A "signature-not-obtained" error triggers a void that throws on any failure.
                    // If the void succeeds, the original error is rethrown, so the transaction
                    // fails and no receipt is printed. If the void fails, the error is dropped and
                    // the flow falls through to printing the receipts.
                    if ((e instanceof CommandException) && ((CommandException)e).errorCode.equals("signature-not-obtained")) {
                        // Void the payment; the failure is only reported if the void went through
                        CommandException signatureMissing = (CommandException)e;
                        try {
                            processVoid(pr.getPayment(), true);
                        } catch (InterruptedIOException ee) {
                            throw ee;
                        } catch (Exception ee) {
                            logger.error("Void failed: {}", ee.getMessage());
                            signatureMissing = null;
                        }
                        if (signatureMissing != null) {
                            throw signatureMissing;
                        }
                    }
                }
            }

            // A null receipt means sending was either not requested or failed. In both cases the
            // SDK receipts are printed, first through the till printer and then on the terminal.
            if ((receipt == null) && pr.hasReceipt()) {
                printUnsendableReceipts(Objects.requireNonNull(pr.getPayment()).getReceipts().values());
            }

            return pr;
        }

        /**
         * Works like purchase(), except that a non-empty original reference is attached as
         * app-specific data and the receipt is sent with the non-interactive timeout. There is no
         * signature void path.
         */
        private PaymentResult refund(TransactionOptions options) throws IOException {
            Payment txPayment = toPayment(options);

            if (options.origTxRef != null && !options.origTxRef.isEmpty()) {
                txPayment.setAppSpecificData(options.origTxRef);
            }

            ecrMayCancelTerminalTransaction(true);
            reportCustomerDialog(CustomerDialog.PLEASE_WAIT);
            PaymentResult pr = new PaymentResult(processRefund(txPayment, false), null);
            ecrMayCancelTerminalTransaction(false);
            reportPaymentStatus(pr);

            Receipt receipt = null;
            if (options.sendReceipt && pr.hasReceipt()) {
                try {
                    receipt = createReceipt(options, pr, null).send(defaultNonInteractiveTimeout);
                } catch (InterruptedIOException e) {
                    throw e;
                } catch (Exception e) {
                    logger.warn("refund() failed to send receipt: {}", e.getMessage(), e);
                }
            }

            if ((receipt == null) && pr.hasReceipt()) {
                printUnsendableReceipts(Objects.requireNonNull(pr.getPayment()).getReceipts().values());
            }

            return pr;
        }

        /**
         * Voids the payment identified by origTxRef. The reference goes into the void request as
         * app-specific data and the request ID becomes the invoice. The till cannot cancel a void,
         * and processVoid() waits up to 60 seconds.
         */
        private PaymentResult reversal(TransactionOptions options) throws IOException {
            Payment txPayment = Payment.create();
            txPayment.setInvoice(ifNotEmpty(options.requestID));
            if (options.origTxRef == null || options.origTxRef.isEmpty()) {
                throw new CommandException(TerminalCommandError.UNSUPPORTED_TRANSACTION_TYPE, "Reversals require a transaction reference");
            }
            txPayment.setAppSpecificData(options.origTxRef);

            // The original is looked up first in the cache of recent successful payments. Failing
            // that, the terminal's last transaction is used when its app-specific data equals the
            // reference. Query failures are ignored, so an unknown original leaves origPayment
            // null and the void still proceeds.
            Payment origPayment = lookupPayment(options.origTxRef);
            if (origPayment == null) {
                try {
                    Payment tmpPayment = getLastPaymentResult().getPayment();
                    if (options.origTxRef.equals(tmpPayment.getAppSpecificData()))
                        origPayment = tmpPayment;
                } catch (Exception e) {
                    // Ignore
                }
            }

            // Only a known original that is not a PAYMENT is rejected. With an unknown original,
            // the void is sent and its receipt type falls back to PURCHASE_REVERSAL in
            // createReceipt().
            if ((origPayment != null) && (origPayment.getTransactionType() != com.solralio.payment_sdk.TransactionType.PAYMENT)) {
                throw new CommandException(TerminalCommandError.UNSUPPORTED_TRANSACTION_TYPE, "Only purchase transactions can be reversed");
            }

            ecrMayCancelTerminalTransaction(false);
            reportCustomerDialog(CustomerDialog.PLEASE_WAIT);
            PaymentResult pr = new PaymentResult(processVoid(txPayment, false), null);
            reportPaymentStatus(pr);

            Receipt receipt = null;
            if (options.sendReceipt && pr.hasReceipt()) {
                try {
                    receipt = createReceipt(options, pr, origPayment).send(defaultNonInteractiveTimeout);
                } catch (InterruptedIOException e) {
                    throw e;
                } catch (Exception e) {
                    logger.warn("reversal() failed to send receipt: {}", e.getMessage(), e);
                }
            }

            if ((receipt == null) && pr.hasReceipt()) {
                printUnsendableReceipts(Objects.requireNonNull(pr.getPayment()).getReceipts().values());
            }

            return pr;
        }

        /**
         * Recovers the outcome of a transaction identified by the request ID by querying the
         * terminal's last transaction. The result is reported and its receipts are delivered as if
         * it had just completed, without starting a new payment.
         */
        private PaymentResult recover(TransactionOptions options) throws IOException {
            ecrMayCancelTerminalTransaction(false);
            reportCustomerDialog(CustomerDialog.PLEASE_WAIT);

            PaymentResult pr = null;
            try {
                pr = getLastPaymentResult();
            } catch (InterruptedIOException e) {
                throw e;
            } catch (Exception e) {
                // Ignore
            }

            // Recovery fails when the query failed or the last payment's invoice differs from the
            // request ID. A result that carries no payment passes this check; it then has no
            // receipt and is classified as FAILED.
            if ((pr == null) || ((pr.getPayment() != null) && !options.requestID.equals(pr.getPayment().getInvoice()))) {
                throw new CommandException(TerminalCommandError.RECOVERY_FAILED, "Transaction " + options.requestID + " cannot be recovered");
            }

            reportPaymentStatus(pr);

            Receipt receipt = null;
            if (options.sendReceipt && pr.hasReceipt()) {
                try {
                    receipt = createReceipt(options, pr, null).send(defaultNonInteractiveTimeout);
                } catch (InterruptedIOException e) {
                    throw e;
                } catch (Exception e) {
                    logger.warn("recover() failed to send receipt: {}", e.getMessage(), e);
                }
            }

            if ((receipt == null) && pr.hasReceipt()) {
                printUnsendableReceipts(Objects.requireNonNull(pr.getPayment()).getReceipts().values());
            }

            return pr;
        }

        /**
         * Runs at every open. If a marker from an earlier run names a request ID, and the
         * terminal's last transaction succeeded with that invoice, the payment is voided using its
         * app-specific data as the reference. The try-with-resources then clears the marker
         * whatever the outcome, so recovery is attempted only once.
         */
        private void processCrashRecovery(PsdkDeviceInformation devInfo) {
            try (PSDKCrashHandler crashHandler = new PSDKCrashHandler(devInfo, null)) {
                String lastRequestID = crashHandler.getRequestID();
                if (lastRequestID != null) {
                    try {
                        PaymentResult pr = getLastPaymentResult();
                        // Only a successful last transaction with a matching invoice is voided. A
                        // declined or different last transaction is left alone, and so is a failed
                        // query, which is logged.
                        if (isSuccessfulPaymentStatus(pr) && lastRequestID.equals(pr.getPayment().getInvoice())) {
                            startSessionIfRequired();
                            Payment txPayment = Payment.create();
                            txPayment.setAppSpecificData(pr.getPayment().getAppSpecificData());
                            processVoid(txPayment, true);
                            endSession(false);
                        }
                    } catch (IOException e) {
                        logger.warn("Crash recovery of {} failed: {}", lastRequestID, e.getMessage(), e);
                    }
                }
            }
        }

        /**
         * Sessions are opened only from LOGGED_IN or SESSION_CLOSED. In other states nothing is
         * done, and the caller's state check then rejects anything other than SESSION_OPEN.
         */
        private void startSessionIfRequired() throws IOException {
            if ((tm != null) && ((tm.getState() == TransactionManagerState.LOGGED_IN) || (tm.getState() == TransactionManagerState.SESSION_CLOSED))) {
                startSession(true);
            }
        }

        /**
         * Re-read at the start of every transaction, cancel and initialize, so a change in
         * verboseLogging() takes effect without reopening the SDK.
         */
        private void setLogLevel() {
            if (sdk != null) {
                sdk.configureLogLevel(verboseLogging() ? PsdkLogLevel.LOG_TRACE : PsdkLogLevel.LOG_WARN);
            }
        }

        /**
         * With recursive set, a status of -2 triggers one retry: the known device is selected, the
         * SDK is torn down and initialize runs again non-recursively on a fresh SDK instance. Any
         * non-zero final status then throws DEVICE_BUSY with that status's message. The
         * non-recursive inner call returns its status without this check.
         */
        private com.solralio.payment_sdk.Status initialize(String address, int timeout, boolean recursive) throws IOException {
            com.solralio.payment_sdk.Status status = call("initialize()", "STATUS_INITIALIZED", timeout, () -> {
                // Reuses an existing SDK instance. After tearDown() sdk is null, so the retry path
                // creates a new one.
                sdk = (sdk != null) ? sdk : PaymentSdk.create(context);
                setLogLevel();

                PsdkDeviceInformation devInfo = sdk.getDeviceInformation();
                if (devInfo != null) {
                    sdk.UseDevice(devInfo, false);
                }

                tm = sdk.getTransactionManager();

                HashMap<String,String> dictionary = new HashMap<>();
                dictionary.put("DEVICE_CONNECTION_TYPE_KEY", "tcpip");
                dictionary.put("DEVICE_ADDRESS_KEY", address);

                // A new listener is registered on every initialization. Its events feed
                // handleEvent(), and the STATUS_INITIALIZED status event ends the wait in call().
                sdk.initializeFromValues(new TerminalEventListener(), dictionary);
                return 0;
            });

            // Check status and possibly re-try using existing device
            if (recursive && (status.getStatus() == -2)) {
                // tearDown() nulls sdk and tm. The nested initialize therefore recreates both, and
                // the outer checks then test the new instances.
                PsdkDeviceInformation devInfo = sdk.getDeviceInformation();
                if (devInfo != null) {
                    sdk.UseDevice(devInfo, false);
                    tearDown(false);
                    status = initialize(address, timeout, false);
                }
            }

            if (recursive && (status.getStatus() != 0))
                throw new CommandException(CommandError.DEVICE_BUSY, status.getMessage());

            // Even a zero status is useless without a transaction manager, because every later
            // call() goes through tm.
            if (tm == null)
                throw new CommandException(CommandError.SERVICE_ERROR, "No transaction manager");

            return status;
        }

        /**
         * Returns null without contacting the SDK when it is not fully open. Both references are
         * cleared in the finally block even if the teardown call times out or throws, so the
         * service never keeps half-closed handles.
         */
        private com.solralio.payment_sdk.Status tearDown(boolean throwOnError) throws IOException {
            try {
                if ((sdk == null) || (tm == null)) {
                    return null;
                }

                com.solralio.payment_sdk.Status status = call("tearDown()", "STATUS_TEARDOWN", 5000, () -> {
                    sdk.tearDown();
                    return 0;
                });
                checkValidStatus(throwOnError, status.getStatus(), null, status.getMessage(), "tearDown()");
                return status;

            } finally {
                sdk = null;
                tm = null;
            }
        }

        /**
         * Logs in with default created credentials and waits for LOGIN_COMPLETED. The callable
         * returns the immediate status, so a non-zero one fails the call at once instead of
         * waiting for the event.
         */
        private TransactionEvent login(boolean throwOnError) throws IOException {
            TransactionEvent event = call("login()", "LOGIN_COMPLETED", defaultNonInteractiveTimeout, () -> tm.loginWithCredentials(LoginCredentials.create()).getStatus());
            checkValidStatus(throwOnError, event.getStatus(), null, event.getMessage(), "login()");
            return event;
        }

        private TransactionEvent logout(boolean throwOnError) throws IOException {
            TransactionEvent event = call("logout()", "LOGOUT_COMPLETED", defaultNonInteractiveTimeout, () -> tm.logout().getStatus());
            checkValidStatus(throwOnError, event.getStatus(), null, event.getMessage(), "logout()");
            return event;
        }

        private TransactionEvent startSession(boolean throwOnError) throws IOException {
            // The SDK's boolean results are mapped to 0 or -1, because call() treats any non-zero
            // return as an immediate failure. The same holds for endSession().
            TransactionEvent event = call("startSession()", "SESSION_STARTED", defaultNonInteractiveTimeout, () -> tm.startSession2(null) ? 0 : -1);
            checkValidStatus(throwOnError, event.getStatus(), null, event.getMessage(), "startSession()");
            return event;
        }

        private TransactionEvent endSession(boolean throwOnError) throws IOException {
            TransactionEvent event = call("endSession()", "SESSION_ENDED", defaultNonInteractiveTimeout, () -> tm.endSession() ? 0 : -1);
            checkValidStatus(throwOnError, event.getStatus(), null, event.getMessage(), "endSession()");
            return event;
        }

        /**
         * The payment event is passed to checkValidStatus, so with throwOnError true a zero status
         * with an unsuccessful auth result also throws. processRefund() and processVoid() do the
         * same but wait for TRANSACTION_ENDED instead.
         */
        private PaymentCompletedEvent processPayment(Payment txPayment, boolean throwOnError) throws IOException {
            PaymentCompletedEvent event = call("processPayment()", "TRANSACTION_PAYMENT_COMPLETED", defaultInteractiveTimeout, () -> tm.startPayment(txPayment).getStatus());
            checkValidStatus(throwOnError, event.getStatus(), event, event.getMessage(), "processPayment()");
            return event;
        }

        private PaymentCompletedEvent processRefund(Payment txPayment, boolean throwOnError) throws IOException {
            PaymentCompletedEvent event = call("processRefund()", "TRANSACTION_ENDED", defaultInteractiveTimeout, () -> tm.processRefund(txPayment).getStatus());
            checkValidStatus(throwOnError, event.getStatus(), event, event.getMessage(), "processRefund()");
            return event;
        }

        private PaymentCompletedEvent processVoid(Payment txPayment, boolean throwOnError) throws IOException {
            // Voids wait at most 60 seconds.
            PaymentCompletedEvent event = call("processVoid()", "TRANSACTION_ENDED", 60000, () -> tm.processVoid(txPayment).getStatus());
            checkValidStatus(throwOnError, event.getStatus(), event, event.getMessage(), "processVoid()");
            return event;
        }

        /**
         * Each receipt is tried on the till printer first and then, if that fails, on the terminal
         * with throwOnError true. Processing stops at the first receipt that fails both ways and
         * returns false, so the remaining receipts are not printed. Interruption is rethrown
         * before the generic IOException handler, because InterruptedIOException is a subclass of
         * it.
         */
        private boolean printUnsendableReceipts(Collection<com.solralio.payment_sdk.Receipt> receipts) throws InterruptedIOException {
            for (com.solralio.payment_sdk.Receipt receipt : receipts) {
                try {
                    print(receipt.getAsPlainText(), defaultNonInteractiveTimeout);
                } catch (InterruptedIOException e) {
                    throw e;
                } catch (IOException e) {
                    try {
                        printReceipt(receipt, true);
                    } catch (IOException ee) {
                        return false;
                    }
                }
            }
            return true;
        }

        private CommerceEvent printReceipt(com.solralio.payment_sdk.Receipt receipt, boolean throwOnError) throws IOException {
            return print(receipt.getAsHtml(), receipt.getAsPlainText(), receipt.getReceiptType(), throwOnError);
        }

        /**
         * Prints on the terminal's printer and waits for RECEIPT_PRINTED. For the payment app name
         * checked here, status -24 is reported instead and null is returned. That throws with
         * throwOnError true and is only logged otherwise.
         */
        private CommerceEvent print(String html, String text, ReceiptType type, boolean throwOnError) throws IOException {
            PsdkDeviceInformation devInfo = sdk.getDeviceInformation();
            if ((devInfo != null) && "veppnb".equals(devInfo.getPaymentAppName())) {
                checkValidStatus(throwOnError, -24, null, "V400m/P400 do not support printing", "print()");
                return null;
            }
            reportCustomerDialog(CustomerDialog.PRINTING);
            // Non-empty HTML is preferred. Otherwise the plain text is sent, with null text
            // replaced by an empty string.
            CommerceEvent event = call("print()", "RECEIPT_PRINTED", defaultNonInteractiveTimeout, () -> {
                if ((html != null) && !html.isEmpty())
                    return tm.print(html, ContentType.HTML, type, DeliveryMethod.PRINT, null).getStatus();
                else
                    return tm.print(ifNotEmpty(text, ""), ContentType.TEXT, type, DeliveryMethod.PRINT, null).getStatus();
            });
            checkValidStatus(throwOnError, event.getStatus(), null, event.getMessage(), "print()");
            return event;
        }

        private TransactionQueryEvent queryTransactions(TransactionQuery txQuery, boolean throwOnError) throws IOException {
            // Waits for the event type string "TransactionQueryEvent", which handleEvent() stores
            // under whatever type the query event reports.
            TransactionQueryEvent event = call("queryTransactions()", "TransactionQueryEvent", defaultNonInteractiveTimeout, () -> tm.getReportManager().queryTransactions(txQuery).getStatus());
            checkValidStatus(throwOnError, event.getStatus(), null, event.getMessage(), "queryTransactions()");
            return event;
        }

        private DeviceVitalsInformationEvent requestDeviceVitals(boolean throwOnError) throws IOException {
            // Vitals are expected within five seconds. getPrinterStatus() relies on this short
            // timeout because it can be called from the till printer's status poll.
            DeviceVitalsInformationEvent event = call("requestDeviceVitals()", "DEVICE_VITALS_INFORMATION_EVENT", 5000, () -> tm.requestDeviceVitals().getStatus());
            checkValidStatus(throwOnError, event.getStatus(), null, event.getMessage(), "requestDeviceVitals()");
            return event;
        }

        /**
         * With throwOnError false it never throws and only logs. With throwOnError true, a
         * non-zero status throws, as DEVICE_BUSY for -6 and SERVICE_ERROR otherwise, for example
         * "processVoid() failed with status -6: busy". A zero status with an unsuccessful payment
         * throws SERVICE_ERROR naming the auth result.
         */
        private void checkValidStatus(boolean throwOnError, int status, PaymentCompletedEvent event, String message, String func) throws CommandException {
            if (throwOnError && (status != 0)) {
                CommandError errorType = (status == -6) ? CommandError.DEVICE_BUSY : CommandError.SERVICE_ERROR;
                throw new CommandException(errorType, String.format("%s failed with status %d: %s", func, status, message));
            } else if (throwOnError && (event != null) && !isSuccessfulPaymentStatus(new PaymentResult(event, null))) {
                throw new CommandException(CommandError.SERVICE_ERROR, String.format("%s failed with auth result %s: %s", func, event.getPayment().getAuthResult(), message));
            } else {
                logger.info("{} returned with status {}: {}", func, status, message);
            }
        }

        // Runs the SDK call on the executor and waits until the named event arrives, the call fails or the timeout expires
        private synchronized <T> T call(String func, String event, int timeoutMillis, Callable<Integer> c) throws IOException {
            // The deadline is fixed before queuing, so time spent waiting for the executor counts
            // against timeoutMillis.
            long tMax = System.currentTimeMillis() + timeoutMillis;
            synchronized(eventMap) {
                AtomicReference<IOException> exception = new AtomicReference<>();

                // An event left by an earlier call of the same type is removed, so only an event
                // arriving after this request can end the wait. Because eventMap stays locked from
                // here until wait(), an event delivered before waiting starts blocks in
                // handleEvent() and is not lost.
                eventMap.remove(event);
                // The SDK call runs on the executor while this thread waits. The finally block
                // always notifies, so an immediate failure or exception ends the wait without
                // waiting for the timeout.
                executor.execute(() -> {
                    try {
                        int status = c.call();
                        if (status != 0) {
                            throw new CommandException(CommandError.SERVICE_ERROR, String.format("Call %s failed immediately with status %d", func, status));
                        }
                    } catch (Throwable t) {
                        // Non-IOException throwables are wrapped as SERVICE_ERROR. IOExceptions,
                        // including CommandException, are kept as they are.
                        exception.set((t instanceof IOException) ? (IOException) t : new CommandException(CommandError.SERVICE_ERROR, String.format("Call %s failed: %s", func, t.getMessage()), t));
                    } finally {
                        synchronized(eventMap) {
                            eventMap.notifyAll();
                        }
                    }
                });

                // The map holds untyped events. The caller's expected type is unchecked here, so
                // an event of another class fails with a ClassCastException where the caller uses
                // it.
                @SuppressWarnings("unchecked") T result = null;
                // The loop recomputes the remaining time after every wake-up, so a spurious or
                // unrelated notify just resumes waiting. It stops as soon as the event is present,
                // an exception is recorded, or the deadline passes.
                for (long millisRemaining = tMax - System.currentTimeMillis(); (result == null) && (exception.get() == null) && (millisRemaining > 0); millisRemaining = tMax - System.currentTimeMillis()) {
                    try {
                        eventMap.wait(millisRemaining);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                    result = (T) eventMap.get(event);
                }
                // An arrived event takes priority over a recorded exception. The exception is
                // thrown only when no event came.
                if ((result == null) && (exception.get() != null))
                    throw exception.get();
                // Reaching this point means the request returned 0 but the expected event never
                // arrived within the timeout.
                if (result == null)
                    throw new Comm.TimeoutException(String.format("Call %s timed out after %d ms", func, timeoutMillis));
                return result;
            }
        }

        /**
         * Receives every SDK callback. Card and message events are first forwarded to the till,
         * and a reporting failure is only logged. The event is then always stored under its type
         * string and waiters are woken, so a failed report never blocks call().
         */
        private void handleEvent(String type, Object event) {
            try {
                if (type.equals("TRANSACTION_NOTIFICATION")) {
                    reportMessage(((TransactionEvent)event).getMessage());
                } else if (type.equals("CARD_DATA_EVENT")) {
                    CardInformation card = ((CardInformationReceivedEvent)event).getCardInformation();
                    if (card != null)
                        reportCardInfo(ifNotEmpty(card.getCardPan(), ""), ifNotEmpty(card.getCardHolderName(), ""), card.getPaymentBrand(), null);
                } else if (type.equals("TRANSACTION_PAYMENT_COMPLETED")) {
                    CardInformation card = ((PaymentCompletedEvent)event).getPayment().getCardInformation();
                    if (card != null)
                        reportCardInfo(ifNotEmpty(card.getCardPan(), ""), ifNotEmpty(card.getCardHolderName(), ""), card.getPaymentBrand(), null);
                }
            } catch (Exception e) {
                logger.warn("Failed to report message: {}", e.getMessage(), e);
            }

            // Events are stored even when no call() is waiting for them; a later event of the same
            // type overwrites the earlier one.
            synchronized(eventMap) {
                eventMap.put(type, event);
                eventMap.notifyAll();
            }
        }

        private Payment toPayment(TransactionOptions options) {
            // The request ID becomes the payment's invoice. The crash recovery and recover() match
            // later transactions against this invoice.
            Payment payment = Payment.create();
            AmountTotals amounts = payment.getRequestedAmounts();
            // Amounts are passed unchanged in the options' units; txAmount already holds the tip.
            // For example, txAmount 100 with vat 20, cashback 50 and tip 10 gives total 150,
            // subtotal 70, tax 20, cashback 50 and gratuity 10.
            amounts.setTotal(new Decimal(options.txAmount + options.cbAmount));
            amounts.setCashback(new Decimal(options.cbAmount));
            amounts.setSubtotal(new Decimal(options.txAmount - options.vatAmount - options.extraAmount));
            amounts.setTax(new Decimal(options.vatAmount));
            if (options.extraAmount != 0)
                amounts.setGratuity(new Decimal(options.extraAmount));
            payment.setInvoice(ifNotEmpty(options.requestID));
            return payment;
        }

        /**
         * Converts an SDK decimal to a double and raises exponent to the largest scale seen. For
         * example, value 12345 with scale 2 gives 123.45 and leaves an exponent of 2 unchanged,
         * while scale 3 would raise it to 3. A null decimal gives 0 and leaves exponent untouched.
         */
        private double toAmount(Decimal d, AtomicInteger exponent) {
            if (d == null)
                return 0;
            exponent.set(Math.max(exponent.get(), d.getScale()));
            return BigDecimal.valueOf(d.getValue(), d.getScale()).doubleValue();
        }

        /**
         * Requires status 0 and a payment. A void counts only as VOIDED of type VOID_TYPE, and a
         * refund only as REFUNDED of type REFUND. AUTHORIZED and AUTHORIZED_EXTERNALLY count for
         * any transaction type. A null payment gives false.
         */
        private boolean isSuccessfulPaymentStatus(PaymentResult pr) {
            Payment payment = pr.getPayment();
            com.solralio.payment_sdk.TransactionType transactionType = (payment != null) ? payment.getTransactionType() : null;
            AuthorizationResult authResult = (payment != null) ? payment.getAuthResult() : null;
            return (pr.getStatus() == 0) && (((authResult == AuthorizationResult.VOIDED) && (transactionType == com.solralio.payment_sdk.TransactionType.VOID_TYPE)) ||
                    ((authResult == AuthorizationResult.REFUNDED) && (transactionType == com.solralio.payment_sdk.TransactionType.REFUND)) ||
                    (authResult == AuthorizationResult.AUTHORIZED) ||
                    (authResult == AuthorizationResult.AUTHORIZED_EXTERNALLY));
        }

        /**
         * A success shows PROCESSING. An unsuccessful result with a message shows that message and
         * then pauses one second before the flow continues. Interruption during the pause is
         * rethrown as InterruptedIOException.
         */
        private void reportPaymentStatus(PaymentResult pr) throws IOException {
            try {
                if (isSuccessfulPaymentStatus(pr)) {
                    reportCustomerDialog(CustomerDialog.PROCESSING);
                } else if (pr.getMessage() != null) {
                    reportMessage(pr.getMessage());
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                throw new InterruptedIOException(e.getMessage());
            }
        }

        /**
         * Queries the terminal's last transaction and throws on a non-zero status. The result
         * takes the first payment of the query, or null if the query returned none.
         */
        private PaymentResult getLastPaymentResult() throws IOException {
            TransactionQuery txQuery = TransactionQuery.create();
            txQuery.setQueryingLastTransaction(true);
            return new PaymentResult(null, queryTransactions(txQuery, true));
        }

        /**
         * Adds at the head under the list's lock; once the list exceeds 100 entries the oldest is
         * dropped. Null payments are ignored.
         */
        private void cachePayment(Payment payment) {
            if (payment == null)
                return;

            synchronized(cachedPayments) {
                cachedPayments.addFirst(payment);
                if (cachedPayments.size() > 100)
                    cachedPayments.removeLast();
            }
        }

        /**
         * Returns the newest cached payment whose app-specific data equals txRef, or null. txRef
         * must be non-null, which reversal() checks before calling.
         */
        private Payment lookupPayment(String txRef) {
            synchronized(cachedPayments) {
                return cachedPayments.stream().filter((payment) -> (txRef.equals(payment.getAppSpecificData()))).findFirst().orElse(null);
            }
        }

        /**
         * Builds the till receipt. The result's payment supplies the status, auth texts, invoice
         * and reference. payment0, which is the original when known and otherwise the result's
         * payment, supplies the acquirer, time, card, amounts and receipt texts. A result without
         * a payment or transaction throws from requireNonNull.
         */
        private Receipt createReceipt(TransactionOptions options, PaymentResult pr, Payment origPayment) throws IOException {
            Payment payment = Objects.requireNonNull(pr.getPayment());
            Transaction tx = Objects.requireNonNull(pr.getTransaction());
            Payment payment0 = ifNotNull(origPayment, payment);

            boolean hasCustomerReceipt = payment.getReceipts().containsKey(ReceiptType.CUSTOMER);
            boolean hasMerchantReceipt = payment.getReceipts().containsKey(ReceiptType.MERCHANT);

            // The type follows the result's payment first: PAYMENT gives PURCHASE and REFUND gives
            // REFUND. For a void, the original's type decides; for example, a void of a cached
            // purchase gives PURCHASE_REVERSAL. Any other combination leaves type null.
            Receipt.TransactionType type = null;
            if (payment.getTransactionType() == com.solralio.payment_sdk.TransactionType.PAYMENT)
                type = Receipt.TransactionType.PURCHASE;
            else if (payment.getTransactionType() == com.solralio.payment_sdk.TransactionType.REFUND)
                type = Receipt.TransactionType.REFUND;
            else if (payment0.getTransactionType() == com.solralio.payment_sdk.TransactionType.PAYMENT)
                type = Receipt.TransactionType.PURCHASE_REVERSAL;
            else if (payment0.getTransactionType() == com.solralio.payment_sdk.TransactionType.REFUND)
                type = Receipt.TransactionType.REFUND_REVERSAL;
            else if (payment0.getTransactionType() == com.solralio.payment_sdk.TransactionType.VOID_TYPE)
                // A void whose original payment is unknown: only purchases are voided.
                type = Receipt.TransactionType.PURCHASE_REVERSAL;

            reportCustomerDialog(CustomerDialog.PRINTING);
            // ifNotEmpty(x, null) turns empty SDK strings into null. A non-numeric or missing
            // reconciliation ID gives batch 0, and the currency falls back from the SDK
            // transaction to the till's code and then to "SEK".
            Receipt receipt = createReceipt(type, hasMerchantReceipt, hasCustomerReceipt)
                    .batchID(parseInt(payment.getReconciliationId(), 0))
                    .requestID(ifNotEmpty(payment.getInvoice(), null))
                    .currencyCode(ifNotEmpty(tx.getCurrency(), options.currencyCode, "SEK"))
                    .bankAgentName(ifNotEmpty(payment0.getAcquirerName(), null))
                    .acquirersRefNo(ifNotEmpty(tx.getAcquirerMerchantId(), payment0.getMerchantId(), null))
                    .terminalID(ifNotEmpty(tx.getAcquirerTerminalId(), payment0.getTerminalId(), null))
                    .transactionID(ifNotEmpty(payment0.getRetrievalReferenceNumber(), null))
                    .transactionDate(parseISODate(payment0.getTimestamp()))
                    .transactionReference(ifNotEmpty(payment.getAppSpecificData(), null))
                    .status(getReceiptStatus(payment))
                    .statusMessage(ifNotEmpty(payment.getAuthResponseText(), null))
                    .statusCode(String.valueOf(pr.getStatus()))
                    .authApprovalCode(ifNotEmpty(payment.getAuthCode(), null))
                    .verificationMethod(getVerificationMethod(payment0));

            // Signatures are recorded only for status 0. A purchase attaches the card holder
            // signature only when the method was SIGNATURE and an image exists. A refund asks for
            // a cashier signature.
            if (pr.getStatus() == 0) {
                if (type == Receipt.TransactionType.PURCHASE) {
                    if (payment.getAuthorizationMethod() == AuthorizationMethod.SIGNATURE) {
                        com.solralio.payment_sdk.Image signature = payment.getSignature();
                        if (signature != null) {
                            receipt.signatureImage(signature.getData());
                            receipt.cardHolderSignature(true);
                        }
                    }
                }
                receipt.cashierSignature(type == Receipt.TransactionType.REFUND);
            }

            // Actual amounts are used when a positive payment amount exists, otherwise the
            // requested ones.
            AmountTotals totals = ((payment0.getPaymentAmount() != null) && (payment0.getPaymentAmount().getValue() > 0)) ? payment0.getAmounts() : payment0.getRequestedAmounts();
            if (totals != null) {
                AtomicInteger exponent = new AtomicInteger(2);
                double cbAmount = toAmount(totals.getCashback(), exponent);
                double vatAmount = toAmount(totals.getTax(), exponent);
                double xtraAmount = toAmount(totals.getGratuity(), exponent) +
                        toAmount(totals.getFees(), exponent) +
                        toAmount(totals.getDonation(), exponent);
                // The total includes cashback, so it is removed from the transaction amount.
                // Gratuity, fees and donation are summed as the extra amount. For example, total
                // 150, cashback 50, tax 20 and gratuity 10 at scale 2 give txAmount 100, cbAmount
                // 50, vatAmount 20, extraAmount 10 and exponent 2.
                double txAmount = toAmount(totals.getTotal(), exponent) - cbAmount;

                receipt.currencyExponent(exponent.get())
                        .txAmount(txAmount)
                        .cbAmount(cbAmount)
                        .vatAmount(vatAmount)
                        .extraAmount(xtraAmount);
            }

            CardInformation card = payment0.getCardInformation();
            if (card != null) {
                receipt.entryMode(getEntryMode(card))
                        .cardAccount(getCardAccount(card))
                        .pan(card.getCardPan())
                        .ksn(card.getEncryptedPanKsn())
                        .cardHolder(card.getCardHolderName())
                        .financialInstitution(card.getIssuerId());
                // EMV values are applied before the receipt texts are parsed. Because both sources
                // only fill fields that are still unset, values from EMV tags take priority over
                // values parsed from text.
                extractEmvValues(card.getEmvTags(), receipt);
            }

            // Parses every receipt text of payment0, customer and merchant alike. A field found in
            // one text is not overwritten by the next.
            for (com.solralio.payment_sdk.Receipt recepit : payment0.getReceipts().values()) {
                parseTextReceipt(recepit.getAsPlainText(), receipt);
            }

            String cardApp = (card == null) ? null : ifNotEmpty(card.getPaymentBrand(), null);
            // The transaction ID falls back from the SDK transaction ID to the payment ID, local
            // payment ID and invoice, and finally to "-".
            String transactionID = ifNotEmpty(tx.getTransactionId(), payment0.getPaymentId(), payment0.getLocalPaymentId(), payment0.getInvoice(), "-");

            // Defaults are applied only after all other sources, so they fill just the fields that
            // are still missing. The auth response code gets the "___" placeholder, and the card
            // app falls back to the payment brand, which may be null.
            if (!receipt.has(TLV.Tag.TILL_CARD_ACQUIRERS_REF_NO))
                receipt.acquirersRefNo("-");
            if (!receipt.has(TLV.Tag.TILL_CARD_BANK_AGENT_NAME))
                receipt.bankAgentName("Solralio");
            if (!receipt.has(TLV.Tag.TILL_CARD_TRANSACTION_ID))
                receipt.transactionID(transactionID);
            if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_AUTH_RESPONSE_CODE))
                receipt.authResponseCode("___");
            if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_CARD_APP))
                receipt.cardApp(cardApp);

            return receipt;
        }

        /**
         * Reads the EMV tag map, whose keys are tag names in hex. 9F26, 9B, 95 and 9F06 are copied
         * directly into AC, TSI, TVR and AID. 8A, 50, 9F12, 5F20, 9F0B and 9F16 are hex values
         * that are decoded as Latin-1 text after the loop. Every tag is skipped when its receipt
         * field is already set.
         */
        private void extractEmvValues(HashMap<String, String> emvTags, Receipt receipt) {
            String authResponseCode = null;
            String cardApp = null;
            String preferredCardApp = null;
            String cardHolder = null;
            String extendedCardHolder = null;
            String psn = null;
            String acquirersRefNo = null;

            // Collected values are held until the loop ends, because the preferred tag may come
            // before or after its fallback in the map's iteration order.
            for (Map.Entry<String, String> e : emvTags.entrySet()) {
                String v = e.getValue();
                String k = e.getKey();
                switch (k) {
                    case "8A":
                        if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_AUTH_RESPONSE_CODE))
                            authResponseCode = v;
                        break;
                    case "9F26":
                        if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_AC))
                            receipt.ac(v);
                        break;
                    case "5F34":
                        if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_PSN))
                            psn = v;
                        break;
                    case "50":
                        if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_CARD_APP))
                            cardApp = v;
                        break;
                    case "9F12":
                        if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_CARD_APP))
                            preferredCardApp = v;
                        break;
                    case "5F20":
                        if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_CARD_HOLDER))
                            cardHolder = v;
                        break;
                    case "9F0B":
                        if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_CARD_HOLDER))
                            extendedCardHolder = v;
                        break;
                    case "9F16":
                        if (!receipt.has(TLV.Tag.TILL_CARD_ACQUIRERS_REF_NO))
                            acquirersRefNo = v;
                        break;
                    case "9B":
                        if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_TSI))
                            receipt.tsi(v);
                        break;
                    case "95":
                        if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_TVR))
                            receipt.tvr(v);
                        break;
                    case "9F06":
                        if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_AID))
                            receipt.aid(v);
                        break;
                }
            }

            // Each decode has its own try, so a missing or malformed tag skips only that one
            // field.
            try {
                receipt.authResponseCode(new String(ByteUtils.hexToBin(authResponseCode), IOUtils.latin1));
            } catch (Exception e) {
                // Ignore
            }
            try {
                // The preferred application name (9F12) wins over the application label (50).
                // Likewise, the extended card holder name (9F0B) wins over 5F20.
                receipt.cardApp(new String(ByteUtils.hexToBin((preferredCardApp != null) ? preferredCardApp : cardApp), IOUtils.latin1));
            } catch (Exception e) {
                // Ignore
            }
            try {
                receipt.cardHolder(new String(ByteUtils.hexToBin((extendedCardHolder != null) ? extendedCardHolder : cardHolder), IOUtils.latin1));
            } catch (Exception e) {
                // Ignore
            }
            try {
                // The PAN sequence number is taken from 5F34's value string parsed as a decimal
                // integer, not hex-decoded.
                receipt.psn(Integer.parseInt(psn));
            } catch (Exception e) {
                // Ignore
            }
            try {
                // The merchant identifier is trimmed after decoding, and one that is all blanks
                // becomes null.
                receipt.acquirersRefNo(ifNotEmpty(new String(ByteUtils.hexToBin(acquirersRefNo), IOUtils.latin1).trim(), null));
            } catch (Exception e) {
                // Ignore
            }
        }

        /**
         * Maps the SDK auth result to a receipt status. Approved and declined results are split by
         * isOnline(). A null auth result throws inside the switch and is caught, so it falls
         * through together with unlisted values to the logged FAILED status.
         */
        private Receipt.Status getReceiptStatus(Payment payment) {
            try {
                switch (payment.getAuthResult()) {
                    case AUTHORIZED:
                        return payment.isOnline() ? Receipt.Status.APPROVED_ONLINE : Receipt.Status.APPROVED_OFFLINE;
                    case DECLINED:
                        return payment.isOnline() ? Receipt.Status.ISSUER_DENIED : Receipt.Status.LOCALLY_DENIED;
                    case USER_CANCELLED:
                        return Receipt.Status.CANCELLED;
                    case CANCELLED_EXTERNALLY:
                        return Receipt.Status.CANCELLED;
                    case AUTHORIZED_EXTERNALLY:
                        return Receipt.Status.APPROVED_OFFLINE;
                    case VOIDED:
                        return payment.isOnline() ? Receipt.Status.APPROVED_ONLINE : Receipt.Status.APPROVED_OFFLINE;
                    case VOID_DECLINED:
                        return payment.isOnline() ? Receipt.Status.ISSUER_DENIED : Receipt.Status.LOCALLY_DENIED;
                    case REFUNDED:
                        return payment.isOnline() ? Receipt.Status.APPROVED_ONLINE : Receipt.Status.APPROVED_OFFLINE;
                    case REFUND_DECLINED:
                        return payment.isOnline() ? Receipt.Status.ISSUER_DENIED : Receipt.Status.LOCALLY_DENIED;
                    case MERCHANT_ACTION_REQUIRED:
                        return Receipt.Status.UPDATE_REQUIRED;
                    case DEVICE_CANCELLED:
                        return Receipt.Status.TECHNICAL_ERROR;
                    case HOST_RESPONSE_TIMEOUT:
                        return Receipt.Status.NETWORK_ERROR;
                }
            } catch (NullPointerException e) {
                // Ignore
            }

            logger.error("Unknown auth result: {}", payment.getAuthResult());
            return Receipt.Status.FAILED;
        }

        /**
         * DEFAULT and a null account type both give null, the latter without a log entry. An
         * unlisted type is logged and also gives null.
         */
        private Receipt.CardAccount getCardAccount(CardInformation info) {
            try {
                switch (info.getAccountType()) {
                    case DEFAULT:
                        return null;
                    case CREDIT:
                        return Receipt.CardAccount.CREDIT;
                    case DEBIT:
                        return Receipt.CardAccount.DEBIT;
                    case PINLESS_DEBIT:
                        return Receipt.CardAccount.DEBIT;
                }
            } catch (NullPointerException e) {
                return null;
            }

            logger.error("Unknown account type: {}", info.getAccountType());
            return null;
        }

        /**
         * Contactless card, phone and magstripe all count as CONTACTLESS, and both chip variants
         * as CHIP. A null or unlisted method is logged and reported as MANUAL.
         */
        private Receipt.EntryMode getEntryMode(CardInformation info) {
            try {
                switch (info.getPresentationMethod()) {
                    case MAG_STRIPE:
                        return Receipt.EntryMode.MAGSTRIPE;
                    case CHIP:
                        return Receipt.EntryMode.CHIP;
                    case CTLS_CARD:
                        return Receipt.EntryMode.CONTACTLESS;
                    case CTLS_PHONE:
                        return Receipt.EntryMode.CONTACTLESS;
                    case CTLS_MAG_STRIPE:
                        return Receipt.EntryMode.CONTACTLESS;
                    case KEYED:
                        return Receipt.EntryMode.MANUAL;
                    case CHIP_SYNCHRONOUS:
                        return Receipt.EntryMode.CHIP;
                }
            } catch (NullPointerException e) {
                // Ignore
            }

            logger.error("Unknown presentation method: {}", info.getPresentationMethod());
            return Receipt.EntryMode.MANUAL;
        }

        /**
         * PIN is split into online and offline by isOnline(). A null or unlisted method is logged
         * and reported as NONE.
         */
        private Receipt.VerificationMethod getVerificationMethod(Payment payment) {
            try {
                switch (payment.getAuthorizationMethod()) {
                    case PIN:
                        return payment.isOnline() ? Receipt.VerificationMethod.ONLINE_PIN : Receipt.VerificationMethod.OFFLINE_PIN;
                    case SIGNATURE:
                        return Receipt.VerificationMethod.SIGNATURE;
                    case NONE:
                        return Receipt.VerificationMethod.NONE;
                }
            } catch (NullPointerException e) {
                // Ignore
            }

            logger.error("Unknown authorization method: {}", payment.getAuthorizationMethod());
            return Receipt.VerificationMethod.NONE;
        }

        /**
         * Rewrites a trailing "+hhmm" offset as "+hh:mm" so that ZonedDateTime.parse accepts it;
         * for example, a timestamp ending "+0200" is parsed as ending "+02:00". A null or
         * unparsable string gives null.
         */
        private Date parseISODate(String s) {
            try {
                return Date.from(ZonedDateTime.parse(s.replaceAll("\\+(\\d\\d)(\\d\\d)$", "+$1:$2")).toInstant());
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Returns def for null, empty or non-numeric input instead of throwing.
         */
        private int parseInt(String s, int def) {
            try {
                return Integer.parseInt(s);
            } catch (Exception e) {
                return def;
            }
        }

        /**
         * The order is the contract with the pattern in parseTextReceipt(): ordinal + 1 is the
         * capturing group number, so psn is group 1 and tvr is group 18. Adding or moving a group
         * in the pattern requires the same change here.
         */
        private enum ReceiptGroup {
            psn, tsp, acq, mid, cem, cvm, cac, tsp2, acq2, mid2,
            aed, aid, arc, atc, ref, ac, tsi, tvr
        }

        // Picks card and EMV details out of a plain-text receipt; groups are numbered in ReceiptGroup order
        public void parseTextReceipt(String lines, Receipt r) {
            // Lines are trimmed first, so the line-anchored parts of the pattern match regardless
            // of indentation.
            lines = Stream.of(lines.split("\\n")).map(String::trim).collect(Collectors.joining("\n"));
            // In this pattern, comments mode ignores unescaped whitespace and text after "#", so
            // literal spaces are written as "\ ", and multiline mode lets "$" end each line. The
            // TERM alternative spans four lines plus an optional fifth line of three single
            // characters for entry mode, verification method and channel. The TID alternative
            // spans three lines. Every other alternative is a single labelled value.
            Matcher m = Pattern.compile(
            "(?mx)                                         # Multiline regex with whitespaces & comments                              \n" +
            "                                                                                                                         \n" +
            "# For some unfathomable reason, the TERM: rule wont match in iOS if it's the first rule, so check PSN first              \n" +
            "(?:PSN:\\ *    ([^\\s]+))            |        # PAN Sequence Number                                                      \n" +
            "                                                                                                                         \n" +
            "# V440                                                                                                                   \n" +
            "(?:TERM:\\ *   ([^\\s-]+).*                   # Terminal ID                                                              \n" +
            " \\n           (.+)                  $        # Acquirer                                                                 \n" +
            " \\n           (.+)                  $        # Merchant ID / Acquirer's Reference Number                                \n" +
            " (?:\\n        (.)(.)(.) $)?                  # BCA/CHAOI character string: Entry Mode, Verification Method, Authorization Channel \n" +
            ")                                    |                                                                                   \n"+
            "                                                                                                                         \n" +
            "# CM5P                                                                                                                   \n" +
            "(?:TID:\\ *    ([^\\s]+)             $        # Terminal ID                                                              \n" +
            " \\n           (.+)                  $        # Acquirer                                                                 \n" +
            " \\nMID:\\ *   (.+)                           # Merchant ID / Acquirer's Reference Number                                \n" +
            ")                                    |                                                                                   \n" +
            "                                                                                                                         \n" +
            "# Common                                                                                                                 \n" +
            "(?:AED:\\ *    ([^\\s]+))            |        # Application Effective Date                                               \n" +
            "(?:AID:\\ *    ([^\\s]+))            |        # Application Identifier                                                   \n" +
            "(?:ARC:\\ ?    ([^\\s]+))            |        # Authorization Response Code                                              \n" +
            "(?:ATC:\\ *    ([^\\s]+))            |        # Application Transaction Counter                                          \n" +
            "(?:REF:\\ *    ([^\\s]+))            |        # Transaction reference                                                    \n" +
            "(?:TC:\\ *     ([^\\s]+))            |        # Application Cryptogram (TC: on Solralio CM5P receipt)                    \n" +
            "(?:TSI:\\ *    ([^\\s]+))            |        # Transaction Status Information                                           \n" +
            "(?:TVR:\\ *    ([^\\s]+))                     # Terminal Verification Results                                            \n" +
            "")
            .matcher(lines);

            // Entry mode and verification method are only combined into the summary after all
            // matches, because they come from the same optional line and are used together.
            String cem = null, cvm = null;
            while (m.find()) {
                for (ReceiptGroup g : ReceiptGroup.values()) {
                    // Each find() matches one alternative, so only that alternative's groups are
                    // non-null. A field is filled only when the receipt does not have it yet, so
                    // the first value found wins.
                    String s = m.group(g.ordinal()+1);
                    if (s != null) {
                        switch (g) {
                            case psn: if (!r.has(TLV.Tag.TILL_CARD_RECEIPT_PSN)) r.psn(parseInt(s, 0)); break;
                            case tsp: if (!r.has(TLV.Tag.TILL_CARD_TERMINAL_ID)) r.terminalID(s); break;
                            case acq: if (!r.has(TLV.Tag.TILL_CARD_BANK_AGENT_NAME)) r.bankAgentName(s); break;
                            case mid: if (!r.has(TLV.Tag.TILL_CARD_ACQUIRERS_REF_NO)) r.acquirersRefNo(s); break;
                            case cem: cem = s; break;
                            case cvm: cvm = s; break;
                            case cac: if (!r.has(TLV.Tag.TILL_CARD_RECEIPT_AUTH_CHANNEL)) r.authChannel(s); break;
                            case tsp2: if (!r.has(TLV.Tag.TILL_CARD_TERMINAL_ID)) r.terminalID(s); break;
                            case acq2: if (!r.has(TLV.Tag.TILL_CARD_BANK_AGENT_NAME)) r.bankAgentName(s); break;
                            case mid2: if (!r.has(TLV.Tag.TILL_CARD_ACQUIRERS_REF_NO)) r.acquirersRefNo(s); break;
                            case aid: if (!r.has(TLV.Tag.TILL_CARD_RECEIPT_AID)) r.aid(s); break;
                            case arc: if (!r.has(TLV.Tag.TILL_CARD_RECEIPT_AUTH_RESPONSE_CODE)) r.authResponseCode(s); break;
                            case ref: if (!r.has(TLV.Tag.TILL_CARD_TRANSACTION_ID)) r.transactionID(s); break;
                            case tvr: if (!r.has(TLV.Tag.TILL_CARD_RECEIPT_TVR)) r.tvr(s); break;
                            case tsi: if (!r.has(TLV.Tag.TILL_CARD_RECEIPT_TSI)) r.tsi(s); break;
                            case ac:  if (!r.has(TLV.Tag.TILL_CARD_RECEIPT_AC)) r.ac(s); break;
                        }
                    }
                }
            }
            // For example, entry mode "A", method "B", channel "C", response code "00" and
            // approval code "123456" give "ABC 00 123456". Without a channel or codes the result
            // is "AB ___", after trimming the trailing space.
            if (!r.has(TLV.Tag.TILL_CARD_RECEIPT_AUTH_SUMMARY) && (cem != null) && (cvm != null)) {
                String cac = (String) r.get(TLV.Tag.TILL_CARD_RECEIPT_AUTH_CHANNEL);
                String arc = (String) r.get(TLV.Tag.TILL_CARD_RECEIPT_AUTH_RESPONSE_CODE);
                String apc = (String) r.get(TLV.Tag.TILL_CARD_RECEIPT_AUTH_APPROVAL_CODE);
                r.authSummary((cem + cvm + ifNotNull(cac, "") + " " + ifNotNull(arc, "___") + " " + ifNotNull(apc, "")).trim());
            }
        }

        /**
         * Consulted by setLogLevel(): true selects trace logging in the SDK, false selects
         * warnings only.
         */
        protected abstract boolean verboseLogging();
        /**
         * Called after every successful open with the terminal name, the model and a version text
         * formatted as "app version (app name)".
         */
        protected abstract void deviceInfoUpdated(String terminalName, String model, String version);


        /**
         * Unifies a payment completion event and a transaction query result into one view. The
         * event wins when both are given; a query contributes its first payment. With neither, the
         * status is 0 and the payment null, which isSuccessfulPaymentStatus() treats as
         * unsuccessful.
         */
        private static class PaymentResult  {
            private int status = 0;
            private String message;
            private Payment payment;
            private Transaction transaction;

            public PaymentResult(PaymentCompletedEvent event, TransactionQueryEvent query) {
                if (event != null) {
                    this.status = event.getStatus();
                    this.message = event.getMessage();
                    this.payment = event.getPayment();
                    this.transaction = event.getTransaction();
                } else if (query != null) {
                    this.status = query.getStatus();
                    this.message = query.getMessage();
                    this.payment = query.getPayments().stream().findFirst().orElse(null);
                    this.transaction = query.getTransaction();
                }
            }
            /**
             * True only when a payment exists and carries at least one receipt. This gates every
             * receipt send and terminal print in the command methods.
             */
            public boolean hasReceipt() {
                return (payment != null) && !payment.getReceipts().isEmpty();
            }
            public int getStatus() {
                return status;
            }
            public String getMessage() {
                return message;
            }
            public Payment getPayment() {
                return payment;
            }
            public Transaction getTransaction() {
                return transaction;
            }
        }

        /**
         * SDK callback adapter. Plain events are keyed by their type string into handleEvent(),
         * which wakes the call() waiting for that type. Notifications become till dialogs. Print,
         * amount, basket and user-input requests are answered here, because the SDK waits for
         * those responses.
         */
        private class TerminalEventListener extends CommerceListenerAdapter {
            @Override
            public void handleStatus(com.solralio.payment_sdk.Status status) {
                handleEvent(status.getType(), status);
            }
            @Override
            public void handleTransactionEvent(TransactionEvent transactionEvent) {
                handleEvent(transactionEvent.getType(), transactionEvent);
            }
            @Override
            public void handleCommerceEvent(CommerceEvent commerceEvent) {
                handleEvent(commerceEvent.getType(), commerceEvent);
            }
            @Override
            public void handlePaymentCompletedEvent(PaymentCompletedEvent paymentCompletedEvent) {
                handleEvent(paymentCompletedEvent.getType(), paymentCompletedEvent);
            }
            @Override
            public void handleTransactionQueryEvent(TransactionQueryEvent transactionQueryEvent) {
                handleEvent(transactionQueryEvent.getType(), transactionQueryEvent);
            }
            @Override
            public void handleCardInformationReceivedEvent(CardInformationReceivedEvent cardInformationReceivedEvent) {
                handleEvent(cardInformationReceivedEvent.getType(), cardInformationReceivedEvent);
            }
            @Override
            public void handleDeviceVitalsInformationEvent(DeviceVitalsInformationEvent deviceVitalsInformationEvent) {
                handleEvent(deviceVitalsInformationEvent.getType(), deviceVitalsInformationEvent);
            }

            @Override
            public void handleNotificationEvent(NotificationEvent notificationEvent) {
                // Notification types are mapped to the nearest till dialog or contactless message.
                // Types without a dedicated mapping show the notification's text, or PLEASE_WAIT
                // when it has none. Reporting failures are only logged, so the SDK callback never
                // throws.
                try {
                    switch (notificationEvent.getNotificationType()) {
                        case WAITING_FOR_CARD:
                            reportCustomerDialog(CustomerDialog.INSERT_CARD);
                            break;
                        case CARD_PRESENTED:
                            reportContactlessMessage(ContactlessMessage.CARD_READ_OK);
                            break;
                        case CARD_PROCESSING:
                            reportContactlessMessage(ContactlessMessage.PROCESSING);
                            break;
                        case CARD_REMOVED:
                            reportDefaultMessage(notificationEvent);
                            break;
                        case REMOVE_CARD:
                            reportContactlessMessage(ContactlessMessage.REMOVE_CARD);
                            break;
                        case CARD_FALLBACK_RETRY:
                            reportError(ErrorDialog.INSERT_OR_SWIPE_CARD);
                            break;
                        case CARD_BAD_READ_NFC_RETRY:
                            reportContactlessMessage(ContactlessMessage.PRESENT_CARD_AGAIN);
                            break;
                        case CARD_BAD_READ_SWIPE_RETRY:
                            reportError(ErrorDialog.MAGSTRIPE_UNREADABLE);
                            break;
                        case CARD_EXPIRED_RETRY:
                            reportDefaultMessage(notificationEvent);
                            break;
                        case WAITING_FOR_PIN:
                            reportCustomerDialog(CustomerDialog.ENTER_PIN);
                            break;
                        case WAITING_FOR_SIGNATURE:
                            reportContactlessMessage(ContactlessMessage.PLEASE_SIGN);
                            break;
                        case WAITING_FOR_CASH:
                            reportCustomerDialog(CustomerDialog.ENTER_CASHBACK);
                            break;
                        case WAITING_FOR_TIP:
                            reportCustomerDialog(CustomerDialog.ENTER_TOTAL_AMOUNT);
                            break;
                        case WAITING_FOR_ACCOUNT:
                            reportCustomerDialog(CustomerDialog.ENTER_ACCOUNT);
                            break;
                        case WAITING_FOR_CURRENCY:
                            reportDefaultMessage(notificationEvent);
                            break;
                        case WAITING_FOR_CUSTOMER_INPUT:
                            reportDefaultMessage(notificationEvent);
                            break;
                        case WAITING_FOR_CUSTOMER_APP_SELECTION:
                            reportDefaultMessage(notificationEvent);
                            break;
                        case WAITING_FOR_SURCHARGE:
                            reportDefaultMessage(notificationEvent);
                            break;
                        case PRINTING_CUSTOMER_RECEIPT:
                            reportCustomerDialog(CustomerDialog.PRINTING);
                            break;
                        case PRINTING_CASHIER_RECEIPT:
                            reportCustomerDialog(CustomerDialog.PRINTING);
                            break;
                        case PERFORMING_RISK_MANAGEMENT:
                            reportDefaultMessage(notificationEvent);
                            break;
                        case CONNECTED:
                            reportDefaultMessage(notificationEvent);
                            break;
                        case CONNECTION_LOST:
                            reportDefaultMessage(notificationEvent);
                            break;
                        case DEVICE_TAMPERED:
                            reportDefaultMessage(notificationEvent);
                            break;
                        case BEGIN_MAINTENANCE:
                            reportDefaultMessage(notificationEvent);
                            break;
                        case END_MAINTENANCE:
                            reportDefaultMessage(notificationEvent);
                            break;
                        case HOST_STARTING:
                            reportCustomerDialog(CustomerDialog.SENDING);
                            break;
                        case HOST_RESPONSE_RECEIVED:
                            reportCustomerDialog(CustomerDialog.RECEIVING);
                            break;
                        case TRANSACTION_OUTCOME:
                            reportDefaultMessage(notificationEvent);
                            break;
                        case SALE_WAKE_UP:
                            reportDefaultMessage(notificationEvent);
                            break;
                        case INTERNAL:
                            reportDefaultMessage(notificationEvent);
                            break;
                        case OTHER:
                            reportDefaultMessage(notificationEvent);
                            break;
                    }
                } catch (Exception e) {
                    logger.warn("Failed to handle terminal notification {}: {}", notificationEvent.getNotificationType(), e.getMessage());
                }
            }

            /**
             * Falls back to PLEASE_WAIT when the message is null or empty, so the till never shows
             * a blank message.
             */
            private void reportDefaultMessage(NotificationEvent notificationEvent) throws IOException {
                if (ifNotEmpty(notificationEvent.getMessage(), null) != null) {
                    reportMessage(notificationEvent.getMessage());
                } else {
                    reportCustomerDialog(CustomerDialog.PLEASE_WAIT);
                }
            }

            @Override
            public void handleAmountAdjustedEvent(AmountAdjustedEvent amountAdjustedEvent) {
                // Answers with an empty adjustments list, which the SDK requires before the
                // transaction can continue.
                AmountAdjustedEventResponse response = amountAdjustedEvent.generateAmountAdjustedEventResponse();
                response.setAdjustments(new ArrayList<>());
                tm.sendEventResponse(AmountAdjustedEventResponse.asCommerceResponse(response));
            }

            @Override
            public void handleBasketAdjustedEvent(BasketAdjustedEvent basketAdjustedEvent) {
                BasketAdjustedEventResponse response = basketAdjustedEvent.generateBasketAdjustedEventResponse();
                // The generated response is sent back unchanged.
                tm.sendEventResponse(BasketAdjustedEventResponse.asCommerceResponse(response));
            }

            @Override
            public void handlePrintEvent(PrintEvent printEvent) {
                // Prints each receipt's plain text on the till printer. Only after every receipt
                // printed is the response marked successful. Any failure replies with status -12
                // and the error message. A response is sent in both cases, so the terminal is
                // never left waiting.
                CommerceResponse response = printEvent.generateEventResponse();

                try {
                    reportCustomerDialog(CustomerDialog.PRINTING);
                    for (com.solralio.payment_sdk.Receipt r : printEvent.getReceipts().values()) {
                        print(r.getAsPlainText(), defaultNonInteractiveTimeout);
                    }
                    response.setSuccessful();
                    reportCustomerDialog(CustomerDialog.PLEASE_WAIT);
                } catch (Exception e) {
                    logger.error("Failed to handle print request: {}", e.getMessage());
                    response.setStatus(-12);
                    response.setMessage(e.getMessage());
                }

                tm.sendEventResponse(response);
            }

            @Override
            public void handleUserInputEvent(UserInputEvent userInputEvent) {
                String subtitle = "";

                RequestParameters params = userInputEvent.getRequestParameters();
                InputType inputType = params.getInputType();
                UserInputEventResponse response = userInputEvent.generateUserInputEventResponse();
                Values values = response.getResponseValues();

                try {
                    // The maximum input time is in seconds and defaults to 300; for example 60
                    // gives a 60000 ms dialog timeout. The first line of the content becomes the
                    // title and the rest the subtitle.
                    int timeout = 1000 * ifNotNull(params.getMaximumInputTime(), 300);

                    String[] lines = ifNotNull(params.getContent(), "").trim().split("\n", 2);
                    String title = (lines.length > 0) ? lines[0] : "";
                    if (lines.length > 1)
                        subtitle = lines[1];

                    switch (inputType) {
                        // The dialog's result is ignored: the input is reported as confirmed even
                        // if the dialog timed out.
                        case ANY_KEY: {
                            requestConfirmation(ConfirmationDialog.CUSTOM_CONFIRMATION,
                                    EnumSet.of(DialogButton.OK), timeout,
                                    title, terminalName, subtitle);
                            values.setConfirmed(true);
                            break;
                        }
                        case CONFIRMATION: {
                            com.solralio.payment_sdk.Image signatureImage = params.getSignature();
                            if (signatureImage != null) {
                                // A signature to confirm is shown above the subtitle as an inline
                                // base64 image. Only an OK press confirms it; any other button or
                                // a timeout reports not confirmed.
                                subtitle = "<img style='width: 100%; height: 150px; object-fit: contain' src='data:image/*;base64," + Base64.encodeToString(signatureImage.getData(), false) + "'><br>" + subtitle;
                            }

                            int status = requestConfirmation(ConfirmationDialog.CUSTOM_CONFIRMATION,
                                    null, timeout, title, terminalName, subtitle);
                            values.setConfirmed(status == DialogButton.OK.id);
                            break;
                        }
                        case DECIMAL:
                        case EMAIL:
                        case NUMBER:
                        case PASSWORD:
                        case TEXT: {
                            // Length limits default to 0 and 32. DECIMAL uses a digit field in
                            // cents mode, EMAIL allows lower case, digits and punctuation, NUMBER
                            // allows digits only, and PASSWORD and TEXT allow mixed case, with
                            // masking for PASSWORD.
                            short minLength = ifNotNull(params.getMinimumLength(), 0).shortValue();
                            short maxLength = ifNotNull(params.getMaximumLength(), 32).shortValue();

                            DialogField[] field = new DialogField[1];

                            if (inputType == InputType.DECIMAL) {
                                field[0] = new DialogField(null,
                                        EnumSet.of(DialogField.Type.DIGIT),
                                        EnumSet.of(DialogField.Mode.CENTS),
                                        minLength, maxLength, null);
                            } else if (inputType == InputType.EMAIL) {
                                field[0] = new DialogField(null,
                                        EnumSet.of(DialogField.Type.EMAIL, DialogField.Type.LOWER, DialogField.Type.DIGIT, DialogField.Type.PUNCT),
                                        EnumSet.noneOf(DialogField.Mode.class),
                                        minLength, maxLength, null);
                            } else if (inputType == InputType.NUMBER) {
                                field[0] = new DialogField(null,
                                        EnumSet.of(DialogField.Type.DIGIT),
                                        EnumSet.noneOf(DialogField.Mode.class),
                                        minLength, maxLength, null);
                            } else {
                                EnumSet<DialogField.Type> types = EnumSet.of(DialogField.Type.UPPER, DialogField.Type.LOWER, DialogField.Type.DIGIT, DialogField.Type.PUNCT);
                                EnumSet<DialogField.Mode> modes = (inputType == InputType.PASSWORD) ? EnumSet.of(DialogField.Mode.PASSWORD) : EnumSet.noneOf(DialogField.Mode.class);

                                field[0] = new DialogField(null, types, modes, minLength, maxLength, null);
                            }

                            int status = requestFormInput(FormDialog.CUSTOM_DIALOG, null, timeout, 0, field,
                                    title, (!subtitle.isEmpty()) ? terminalName + ": " + subtitle : terminalName);

                            // Only an OK press returns the typed value. Any other result cancels
                            // the input.
                            if (status == DialogButton.OK.id) {
                                values.setValue(field[0].value);
                            } else {
                                response.setCancelled();
                            }
                            break;
                        }
                        // Unknown input types are cancelled, so the terminal gets an answer
                        // instead of waiting.
                        default:
                            logger.error("Unhandled user input dialog {}: {}", inputType, params.getContent());
                            response.setCancelled();
                    }

                    reportCustomerDialog(CustomerDialog.PLEASE_WAIT);
                } catch (Exception e) {
                    logger.error("Failed to handle user input dialog {}: {}: {}", inputType, params.getContent(), e.getMessage());
                    response.setCancelled();
                }

                // Runs after both success and failure, so every input request gets exactly one
                // response.
                response.setValues(values);
                tm.sendInputResponse(response);
            }
        }
    }

    /**
     * Till printer that renders receipts into bitmaps and prints them on the terminal through the
     * shared SolralioTerminalService, which supplies both the print path and the paper status.
     */
    public static class SolralioPrinterService extends TillPrinterService {
        private final AbstractCommandHandler commandHandler;
        private final Context context;
        private final Typeface font;
        private final SolralioTerminalService terminalService;

        /**
         * Same manufacturer check as the terminal service, but only two of its three models
         * qualify for printing.
         */
        public static boolean locallyAvailable() {
            return Build.MANUFACTURER.equals("Solralio") &&
                    Build.MODEL.toUpperCase(Locale.ROOT).matches("CM5P|T650P");
        }

        public SolralioPrinterService(AbstractCommandHandler commandHandler, Context context, Typeface font, SolralioTerminalService terminalService, String id, String description) {
            super(id, description);
            this.commandHandler = commandHandler;
            this.context = context;
            this.font = font;
            this.terminalService = terminalService;
        }

        protected TillPrinter createTillPrinter() throws IOException {
            // The printer keeps the last status for two seconds to limit device-vitals requests. A
            // failed status query is treated as a healthy printer, so printing is not blocked.
            return new AndroidPrinter(384, 50, 30, font, true, false) {
                private long statusExpires;
                private EnumSet<TillPrinter.PrinterStatus> printerStatus = EnumSet.noneOf(TillPrinter.PrinterStatus.class);

                @Override
                protected EnumSet<TillPrinter.PrinterStatus> getPrinterStatus() {
                    try {
                        // For example, a check at time t fetches the status and caches it until t
                        // + 2000 ms; checks before then reuse it.
                        if (statusExpires < System.currentTimeMillis()) {
                            printerStatus = terminalService.getPrinterStatus();
                            statusExpires = System.currentTimeMillis() + 2000;
                        }
                    } catch (Exception e) {
                        logger.warn("Failed to check printer status: {}", e.getMessage());
                        printerStatus = EnumSet.noneOf(TillPrinter.PrinterStatus.class);
                    }
                    return printerStatus;
                }

                @Override
                protected void printReceipt(TillPrinter.CutMode cutMode, int height) throws IOException {
                    try {
                        Bitmap bitmap = generateReceiptBitmap(height, Bitmap.Config.ARGB_4444);
                        // The receipt is converted to monochrome before sending, and printBitmap()
                        // then delivers it to the terminal as an embedded PNG.
                        makeMonochrome(bitmap, 0.5f);
                        terminalService.printBitmap(bitmap);
                    } catch (CommandException e) {
                        logger.error("Failed to print receipt via PSDK: {}", e.getMessage());
                        // A CommandException is treated as out of paper for the next two seconds
                        // through the status cache. Other IOExceptions propagate to the caller.
                        printerStatus = EnumSet.of(TillPrinter.PrinterStatus.OUT_OF_PAPER);
                        statusExpires = System.currentTimeMillis() + 2000;
                    }
                }

                // Deliberately empty, so cash drawer requests on this printer do nothing.
                @Override
                protected void openCashDrawer(int pin, int onTimeMs) {
                }
            }.enableNVBitmapCache(new File(context.getCacheDir(), commandHandler.id()));
        }
    }
}
