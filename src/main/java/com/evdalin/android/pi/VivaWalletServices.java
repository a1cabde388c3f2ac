/*
 * Connects the till's terminal and printer service protocols to a card payment app and a device
 * printer service on the same Android device. The terminal service builds vivapayclient deep links
 * for sale, cancel and abort actions and starts them through ActivityUtils with a callback URI on
 * the till's own URL scheme. It then turns the query parameters that come back into a transaction
 * outcome and, if requested, a receipt. Two volatile callback URIs, read and written under the
 * instance lock, mark a transaction in progress and a pending abort. The printer service binds
 * lazily to a system service through reflection, shares one static binder across instances and
 * drops it when a call fails, so the next call binds again.
 */
package com.evdalin.android.pi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.Toast;

import com.ciontek.ciontekposservice.ICiontekPosService;
import com.evdalin.android.ActivityUtils;
import com.evdalin.android.AndroidPrinter;
import com.evdalin.till.R;
import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.TLV;
import com.evdalin.till.pi.TerminalService;
import com.evdalin.till.pi.TillPrinter;
import com.evdalin.till.pi.TillPrinterService;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.EnumSet;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts only as a container for the two nested static service classes and their shared logger; it
 * has no instance members.
 */
@SuppressWarnings("WeakerAccess")
public abstract class VivaWalletServices {
    /**
     * Used by both nested classes, including the anonymous printer created in createTillPrinter.
     */
    private static final Logger logger = LoggerFactory.getLogger(VivaWalletServices.class);

    /**
     * <p>Implement a {@link TerminalService} for Viva.com terminals, driven through the
     * locally installed Viva.com payment app via deep links.</p>
     *
     * <p>Note the following hints:</p>
     * <ul>
     *
     *     <li>Cancellation is only supported if the activity may draw overlays, see
     *     {@link #withBackgroundCancellations(Activity)}.</li>
     *
     *     <li>If client ID and secret are set, purchase requests also carry these ISV
     *     credentials and an ISV amount computed from the fee rate (in units of 1/10000).</li>
     *
     *     <li>Viva refund and reversal commands are issued via references to the
     *     original transaction.</li>
     *
     *     <li>If requested by the transaction options, a receipt is sent once the
     *     transaction response has been received.</li>
     *
     * </ul>
     */
    public static class VivaWalletTerminalService extends TerminalService {

        /**
         * Supplies the package name sent as appId, launches the deep links and runs the overlay
         * dialog and toasts on its UI thread.
         */
        private final Activity activity;
        /**
         * The till's own scheme: ActivityUtils allocates callback URIs under it, and
         * cancelTerminalTransaction passes it again when replaying a callback.
         */
        private final String urlScheme;

        /**
         * The ISV client ID, secret and fee rate are set only through setProp and cleared by
         * close. A purchase carries ISV parameters only when both ID and secret are non-null. A
         * missing fee rate gives an ISV amount of zero.
         */
        private String vivaWalletClientID;
        private String vivaWalletClientSecret;
        private Long vivaWalletFeeRate;

        /**
         * The VIVA_WALLET hint is handed to the base TerminalService and fixed for the lifetime of
         * the instance.
         */
        @SuppressWarnings("WeakerAccess")
        public VivaWalletTerminalService(AbstractCommandHandler commandHandler, Activity activity,
                                         String urlScheme, String encryptionKey, String macKey) {
            super(commandHandler, encryptionKey, macKey, EnumSet.of(AbstractCommandHandler.Service.Hint.VIVA_WALLET));
            this.activity = activity;
            this.urlScheme = urlScheme;
        }

        /**
         * True if either the production or the demo package of the payment app is installed; no
         * version check is made.
         */
        public static boolean locallyAvailable(Context context) {
            return ActivityUtils.hasPackage(context, "com.vivawallet.spoc.payapp")
                    || ActivityUtils.hasPackage(context, "com.vivawallet.spoc.payapp.demo");
        }

        /**
         * Credentials are forgotten before the base close, so they must be set again through
         * setProp before a later purchase carries ISV parameters.
         */
        @Override
        public void close() throws IOException {
            vivaWalletClientID = null;
            vivaWalletClientSecret = null;
            vivaWalletFeeRate = null;
            super.close();
        }

        /**
         * Defaults to true and is rewritten by withBackgroundCancellations; each transaction
         * passes its current value to ecrMayCancelTerminalTransaction before the payment app is
         * launched.
         */
        private boolean supportCancel = true;

        /**
         * Call this off the UI thread. The dialog is posted to the UI thread while the caller
         * blocks on the latch, so a UI-thread caller would block the thread that must handle the
         * buttons. Below Android 10, or when overlays are already allowed, it simply enables
         * cancellation and returns at once.
         */
        @SuppressWarnings("UnusedReturnValue")
        public VivaWalletTerminalService withBackgroundCancellations(Activity activity)
                throws InterruptedIOException {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                    && !Settings.canDrawOverlays(activity)) {
                // The latch reaches zero once, on whichever of three exits happens: the settings
                // screen returns, No is pressed, or the dialog is cancelled.
                CountDownLatch latch = new CountDownLatch(1);
                activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(activity.getString(R.string.overlay_title))
                        .setMessage(activity.getString(R.string.overlay_text,
                                activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString()))
                        .setPositiveButton(R.string.overlay_yes, (dialogInterface, i) ->
                                ActivityUtils.startActivity(activity, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + activity.getPackageName())), (resultCode, data) -> latch.countDown()))
                        .setNegativeButton(R.string.overlay_no, (dialogInterface, i) -> latch.countDown())
                        // Dismissing the dialog (back, or a touch outside it) declines as well.
                        .setOnCancelListener(dialogInterface -> latch.countDown())
                        .show());
                // An interrupt while waiting is reported as InterruptedIOException, which fits the
                // method's IOException-style throws clause.
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                // The permission is read again at this point because the settings screen's result
                // does not say whether overlays were granted; the toast then reports that
                // decision.
                supportCancel = Settings.canDrawOverlays(activity);
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        activity.getText(supportCancel ? R.string.overlay_granted : R.string.overlay_denied),
                        Toast.LENGTH_LONG).show());
            } else {
                // Overlay permission is either not needed here or already held, so cancellation is
                // offered.
                supportCancel = true;
            }
            return this;
        }

        /**
         * Each of the three ISV tags yields null while unset, so a query can tell an unset value
         * from an empty one. All other tags are answered by the base class.
         */
        @Override
        protected TLV getProp(TLV.Tag name) throws IOException {
            switch (name) {
                case TILL_TERM_VW_CLIENT: return vivaWalletClientID == null ? null : new TLV(name, vivaWalletClientID);
                case TILL_TERM_VW_SECRET: return vivaWalletClientSecret == null ? null : new TLV(name, vivaWalletClientSecret);
                case TILL_TERM_VW_FEE_RATE: return vivaWalletFeeRate == null ? null : new TLV(name, vivaWalletFeeRate.longValue());
                default: return super.getProp(name);
            }
        }

        /**
         * Stores the value and echoes the TLV back unchanged. The fee rate is kept as a raw number
         * in units of 1/10000 and is only turned into a factor when a purchase is built.
         */
        @Override
        protected TLV setProp(TLV data) throws IOException {
            switch (data.tag()) {
                case TILL_TERM_VW_CLIENT: vivaWalletClientID = data.stringValue(); return data;
                case TILL_TERM_VW_SECRET: vivaWalletClientSecret = data.stringValue(); return data;
                case TILL_TERM_VW_FEE_RATE: vivaWalletFeeRate = data.numValue(); return data;
                default: return super.setProp(data);
            }
        }

        @Override
        protected void triggerTerminalTransaction(TransactionOptions transactionOptions) throws IOException {
            // Shares the instance lock with cancelTerminalTransaction and with the response
            // handler's finally block, so the in-progress check and the clearing of the callbacks
            // cannot interleave.
            synchronized (this) {
                // Common request parts: the payment app's own receipt, result and rating screens
                // are turned off, so the customer sees only what this service reports.
                Uri.Builder vivaWalletUriBuilder = new Uri.Builder()
                        .scheme("vivapayclient").authority("pay").path("v1")
                        .appendQueryParameter("appId", activity.getPackageName())
                        .appendQueryParameter("show_receipt", "false")
                        .appendQueryParameter("show_transaction_result", "false")
                        .appendQueryParameter("show_rating", "false")
                        .appendQueryParameter("protocol", "int_default");

                // Any command other than purchase, refund or reversal throws here, before any
                // transaction state has changed.
                switch (transactionOptions.command) {
                    case PURCHASE:
                        // The charged amount is purchase plus cashback, in cents, with the tip
                        // sent separately. For example, txAmount 12.34 and cbAmount 5.00 give
                        // amount "1734".
                        vivaWalletUriBuilder.appendQueryParameter("action", "sale")
                                .appendQueryParameter("clientTransactionId", transactionOptions.requestID)
                                .appendQueryParameter("amount", toCents(transactionOptions.txAmount + transactionOptions.cbAmount))
                                .appendQueryParameter("tipAmount", toCents(transactionOptions.extraAmount));
                        // Worked example: a fee rate of 150 gives a factor of 0.015, so an amount
                        // of 17.34 gives 0.2601, which toCents rounds to ISV_amount "26".
                        if (vivaWalletClientID != null && vivaWalletClientSecret != null) {
                            // Fee rate is given in units of 1/10000
                            double vivaWalletFeeRateFactor = vivaWalletFeeRate != null ? vivaWalletFeeRate / 10000.0 : 0.0;
                            vivaWalletUriBuilder.appendQueryParameter("ISV_clientId", vivaWalletClientID)
                                    .appendQueryParameter("ISV_clientSecret", vivaWalletClientSecret)
                                    .appendQueryParameter("ISV_amount", toCents((transactionOptions.txAmount + transactionOptions.cbAmount) * vivaWalletFeeRateFactor));
                        }
                        break;
                    // A refund needs the original reference. A reference of exactly six characters
                    // is sent as referenceNumber and any other length as orderCode, so "123456"
                    // becomes referenceNumber. The refund amount in cents is sent as well.
                    case REFUND:
                        if (transactionOptions.origTxRef == null)
                            throw new AbstractCommandHandler.CommandException(TerminalService.TerminalCommandError.UNSUPPORTED_TRANSACTION_TYPE, "Refunds require a transaction reference");
                        String refType = transactionOptions.origTxRef.length() != 6 ? "orderCode" : "referenceNumber";
                        vivaWalletUriBuilder.appendQueryParameter("action", "cancel")
                                .appendQueryParameter(refType, transactionOptions.origTxRef)
                                .appendQueryParameter("amount", toCents(transactionOptions.txAmount + transactionOptions.cbAmount));
                        break;
                    // A reversal uses the same reference rule as a refund but sends no amount.
                    case REVERSAL:
                        if (transactionOptions.origTxRef == null)
                            throw new AbstractCommandHandler.CommandException(TerminalService.TerminalCommandError.UNSUPPORTED_TRANSACTION_TYPE, "Reversals require a transaction reference");
                        String revType = transactionOptions.origTxRef.length() != 6 ? "orderCode" : "referenceNumber";
                        vivaWalletUriBuilder.appendQueryParameter("action", "cancel")
                                .appendQueryParameter(revType, transactionOptions.origTxRef);
                        break;
                    default:
                        throw new AbstractCommandHandler.CommandException(TerminalService.TerminalCommandError.UNSUPPORTED_TRANSACTION_TYPE,
                                "Viva.com terminals do not support transaction type " + transactionOptions.command);
                }
                // Checked only after the URI is built but before beginTransaction, so a rejected
                // second request leaves the running transaction untouched.
                if (triggerCallback != null)
                    throw new AbstractCommandHandler.CommandException(TerminalService.TerminalCommandError.TRANSACTION_IN_PROGRESS, "Transaction is already in progress!");
                // Ordering matters: the transaction is begun, the cancel capability is announced
                // and PLEASE_WAIT is shown, all before the payment app is started.
                beginTransaction(transactionOptions.command);

                ecrMayCancelTerminalTransaction(supportCancel);
                reportCustomerDialog(CustomerDialog.PLEASE_WAIT);
                // The first lambda receives the callback URI allocated by ActivityUtils. It
                // records that URI as triggerCallback, clears any abort callback and appends the
                // URI last as the callback parameter, so the payment app answers on the same URI.
                // The second lambda handles the reply.
                ActivityUtils.startActivityForUri(activity, urlScheme, callbackUri -> {
                    triggerCallback = callbackUri;
                    abortedCallback = null;
                    Uri vivaWalletUri = vivaWalletUriBuilder.appendQueryParameter("callback", callbackUri.toString()).build();
                    // The request is logged through redactSecret, so the ISV secret appears masked
                    // in the log.
                    logger.info("{} request: {}", transactionOptions.command, redactSecret(vivaWalletUri));
                    return new Intent(Intent.ACTION_VIEW, vivaWalletUri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                }, (resultCode, data) -> {
                    // The outer catch of Throwable makes sure the finally block always clears both
                    // callbacks, whatever happens. The inner catch turns any processing error into
                    // failTransaction.
                    try {
                        logger.info("{} response: {}", transactionOptions.command, redactSecret(data.getData()));
                        // Once a reply has arrived, the ECR may no longer cancel.
                        ecrMayCancelTerminalTransaction(false);
                        final TransactionOutcome transactionOutcome;
                        try {
                            // Status "success" yields OK and any other present status yields
                            // FAILED. A reply with no status, as when cancelTerminalTransaction
                            // replays the bare callback URI, yields ABORTED.
                            String status = data.getData().getQueryParameter("status");
                            String message = data.getData().getQueryParameter("message");
                            if ("success".equals(status))
                                transactionOutcome = TransactionOutcome.OK;
                            else if (status != null)
                                transactionOutcome = TransactionOutcome.FAILED;
                            else transactionOutcome = TransactionOutcome.ABORTED;
                            // For a failure or abort with a message, the message is shown for
                            // three seconds before later dialogue updates; a successful
                            // transaction moves to PROCESSING instead.
                            if (transactionOutcome != TransactionOutcome.OK && message != null) {
                                // Communicate error or abort to the customer
                                reportMessage(message);
                                // Wait a few moments before updating the customer dialogue again
                                Thread.sleep(3000);
                            } else if (transactionOutcome == TransactionOutcome.OK) {
                                reportCustomerDialog(CustomerDialog.PROCESSING);
                            }
                            // Send receipt if requested
                            if (transactionOptions.sendReceipt) try {
                                // A failure to build or send the receipt is only logged; the
                                // outcome reported below still comes from the status alone.
                                createReceipt(transactionOptions, data.getData()).send(60000);
                            } catch (Exception e) {
                                logger.warn("{} failed to send receipt: {}", transactionOptions.command, e.getMessage(), e);
                                if ((e instanceof AbstractCommandHandler.CommandException) && (((AbstractCommandHandler.CommandException) e).errorCode.equals("signature-not-obtained"))) {
                                    // No further handling
                                }
                            }

                            // The outcome is reported, shown for one second and then ended;
                            // endTransaction counts only OK as success.
                            reportTransactionOutcome(transactionOptions.command, transactionOutcome);
                            Thread.sleep(1000);
                            endTransaction(transactionOptions.command, transactionOutcome == TransactionOutcome.OK);
                        } catch (Exception e) {
                            logger.error("Failed to process {}} response {}: {}", transactionOptions.command, data, e.getMessage(), e);
                            failTransaction(transactionOptions.command, e);
                        }
                    } catch (Throwable e) {
                        // Catches only what escaped the inner handler, including errors thrown by
                        // failTransaction itself, so nothing propagates out of the callback.
                        logger.error("Unexpected exception in triggerTerminalTransaction for command {} response {}", transactionOptions.command, data, e);
                    } finally {
                        // Clears both callbacks under the lock, which lets a new transaction start
                        // and makes later cancel calls do nothing.
                        synchronized (this) {
                            triggerCallback = null;
                            abortedCallback = null;
                        }
                    }
                });
            }
        }

        /**
         * Does nothing unless a transaction is in progress. The first call sends an abort deep
         * link with its own callback. A second call, while that abort is still pending, replays
         * the transaction's callback URI locally, ending the waiting handler with no status and
         * hence ABORTED.
         */
        @Override
        protected synchronized void cancelTerminalTransaction() {
            if (triggerCallback != null) {
                if (abortedCallback != null) {
                    // An abort was already requested; complete the pending transaction via its callback
                    Intent trigger = new Intent(Intent.ACTION_VIEW, triggerCallback);
                    // A new single-thread executor carries the replayed intent, so the handler
                    // does not run on the thread that holds this lock.
                    ActivityUtils.onNewIntent(Executors.newSingleThreadExecutor(), urlScheme, trigger, false);
                } else {
                    ActivityUtils.startActivityForUri(activity, urlScheme, abortUri -> {
                        // Recording the abort callback is what makes the next cancel call take the
                        // replay branch instead of sending a second abort.
                        abortedCallback = abortUri;
                        Uri vivaWalletUri = new Uri.Builder()
                                .scheme("vivapayclient").authority("pay").path("v1")
                                .appendQueryParameter("action", "abort")
                                .appendQueryParameter("appId", activity.getPackageName())
                                .appendQueryParameter("callback", abortUri.toString())
                                .build();
                        logger.info("cancelTerminalTransaction request: {}", vivaWalletUri);
                        return new Intent(Intent.ACTION_VIEW, vivaWalletUri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    }, (resultCode, data) -> logger.warn("cancelTerminalTransaction response: {}", data));
                }
            }
        }

        /**
         * Both are written from the deep-link lambdas and cleared together in the response
         * handler's finally block; a non-null triggerCallback is what marks a transaction in
         * progress.
         */
        private volatile Uri triggerCallback; // Callback used to trigger ongoing transaction
        private volatile Uri abortedCallback; // Callback used to abort transaction

        /**
         * Maps the command to a receipt type and prefers the currency from the reply over the
         * requested one. The bank fields get fixed values, then each non-empty query parameter is
         * copied into its receipt field. Listed keys are dropped and unknown keys are logged, and
         * required fields the reply lacked are backfilled at the end.
         */
        private Receipt createReceipt(TransactionOptions options, Uri data)
                throws JSONException {
            String currencyCode = data.getQueryParameter("currency");
            Receipt receipt = createReceipt(
                    options.command == TransactionOptions.Command.PURCHASE ? Receipt.TransactionType.PURCHASE :
                            options.command == TransactionOptions.Command.REFUND ? Receipt.TransactionType.REFUND :
                                    options.command == TransactionOptions.Command.REVERSAL ? Receipt.TransactionType.PURCHASE_REVERSAL :
                                            null, true, true)
                    .currencyExponent(options.currencyExponent).currencyCode(currencyCode != null ? currencyCode : options.currencyCode)
                    .acquirersRefNo("-").bankAgentName("Viva.com").batchID(0);
            // For a key that repeats, getQueryParameter returns its first value only.
            for (String key : data.getQueryParameterNames()) {
                String val = data.getQueryParameter(key);
                if (val == null || val.isEmpty()) continue;
                switch (key) {
                    case "shortOrderCode":
                        receipt.transmissionID(val);
                        break;
                    case "amount":
                        // The reply's amount includes cashback because the request sent purchase
                        // plus cashback. For example, "1734" with cbAmount 5.00 gives 17.34 − 5.00
                        // = 12.34.
                        receipt.txAmount(fromCents(val) - options.cbAmount);
                        break;
                    case "tipAmount":
                        receipt.extraAmount(fromCents(val));
                        break;
                    case "tid":
                        receipt.terminalID(val);
                        break;
                    case "clientTransactionId":
                        receipt.requestID(val);
                        break;
                    case "aid":
                        receipt.aid(val);
                        break;
                    case "accountNumber":
                        // Mask characters are unified, so "4111xxxxxxxx1111" becomes
                        // "4111********1111".
                        receipt.pan(val.replaceAll("[xX]", "*"));
                        break;
                    case "cardType":
                        receipt.cardApp(val);
                        break;
                    case "authorisationCode":
                        receipt.authApprovalCode(val);
                        break;
                    case "verificationMethod":
                        // This can also set the entry mode, so when both entryMode and
                        // verificationMethod are present, whichever key comes later in the
                        // iteration decides it.
                        updateReceiptWithVerificationMethod(receipt, val);
                        break;
                    case "rrn":
                        receipt.transactionID(val);
                        break;
                    case "message":
                        receipt.statusMessage(val);
                        break;
                    case "status":
                        receipt.status(status(val));
                        break;
                    case "orderCode":
                        receipt.transactionReference(val);
                        break;
                    case "cardholderName":
                        receipt.cardHolder(val);
                        break;
                    case "needsSignature":
                        receipt.cardHolderSignature(Boolean.parseBoolean(val));
                        break;
                    case "transactionDate":
                        receipt.transactionDate(date(val));
                        break;
                    case "entryMode":
                        receipt.entryMode(entryMode(val));
                        break;
                    // These keys are skipped without the warning given to unknown keys.
                    case "ISV_amount":
                    case "ISV_clientId":
                    case "ISV_clientSecret":
                    case "action":
                    case "transactionId":
                    case "referenceNumber":
                        break;
                    default:
                        logger.warn("Unhandled {} response key: {} = {}", options.command, key, val);
                        break;
                }
            }
            // Backfill required
            receipt.cbAmount(options.cbAmount);
            if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_AUTH_CHANNEL)) receipt.authChannel("-");
            if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_AUTH_RESPONDER)) receipt.authResponder("-");
            if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_AUTH_RESPONSE_CODE)) receipt.authResponseCode("___");
            if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_AUTH_APPROVAL_CODE)) receipt.authApprovalCode("___");
            if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_ENTRY_MODE))
                receipt.entryMode(Receipt.EntryMode.MANUAL);
            if (!receipt.has(TLV.Tag.TILL_CARD_RECEIPT_VERIFICATION_METHOD))
                receipt.verificationMethod(Receipt.VerificationMethod.NONE);
            // Get back the captured (receipt) data
            return receipt;
        }

        /**
         * After trimming, every space becomes '+', so an offset whose plus sign arrived as a space
         * parses again. A value that is not ISO date-time with zone throws DateTimeParseException,
         * which ends up in the receipt-sending catch.
         */
        private Date date(String dateTime) {
            String transactionDate = dateTime.trim().replace(' ', '+');
            return Date.from(ZonedDateTime.parse(new String(transactionDate)).toInstant());
        }

        /**
         * "success" maps to APPROVED_OFFLINE; "fail", "failure" and any unknown value map to
         * FAILED, with unknown values also logged.
         */
        private Receipt.Status status(String status) {
            switch (status) {
                case "fail":
                case "failure":
                    return Receipt.Status.FAILED;
                case "success":
                    return Receipt.Status.APPROVED_OFFLINE;
                default:
                    logger.warn("Unhandled transaction status {}", status);
                    return Receipt.Status.FAILED;
            }
        }

        /**
         * The listed codes map as shown; any other code is logged and treated as MANUAL.
         */
        private Receipt.EntryMode entryMode(String mode) {
            switch (mode) {
                case "01": return Receipt.EntryMode.MANUAL;
                case "02": return Receipt.EntryMode.MAGSTRIPE;
                case "05": return Receipt.EntryMode.CHIP;
                case "07": return Receipt.EntryMode.CONTACTLESS;
                case "80": return Receipt.EntryMode.MAGSTRIPE;
                case "90": return Receipt.EntryMode.MAGSTRIPE;
                case "91": return Receipt.EntryMode.CONTACTLESS;
                default:
                    logger.warn("Unhandled entry mode {}", mode);
                    return Receipt.EntryMode.MANUAL;
            }
        }

        /**
         * Splits at the first hyphen, with optional spaces around it, into entry and method. "CHIP
         * - PIN" gives CHIP and OFFLINE_PIN, and "CONTACTLESS - NO CVM" gives CONTACTLESS and
         * CVM_NOT_REQUIRED. Matching is case-sensitive, and a value with no hyphen leaves the
         * method empty, so it is only logged.
         */
        private void updateReceiptWithVerificationMethod(Receipt receipt, String verificationMethod) {
            String[] tokens = verificationMethod.split("\\s*-\\s*", 2);
            String entryMode = tokens[0];
            String verMethod = tokens.length > 1 ? tokens[1] : "";
            switch (entryMode) {
                case "CONTACTLESS":
                    receipt.entryMode(Receipt.EntryMode.CONTACTLESS);
                    break;
                case "CHIP":
                    receipt.entryMode(Receipt.EntryMode.CHIP);
                    break;
                case "MAGSTRIPE":
                    receipt.entryMode(Receipt.EntryMode.MAGSTRIPE);
                    break;
                default:
                    logger.warn("Unhandled entry in {}", verificationMethod);
                    break;
            }
            switch (verMethod) {
                case "NO CVM":
                    receipt.verificationMethod(Receipt.VerificationMethod.CVM_NOT_REQUIRED);
                    break;
                case "PIN":
                    receipt.verificationMethod(Receipt.VerificationMethod.OFFLINE_PIN);
                    break;
                case "ONLINE PIN":
                    receipt.verificationMethod(Receipt.VerificationMethod.ONLINE_PIN);
                    break;
                default:
                    logger.warn("Unhandled method in {}", verificationMethod);
                    break;
            }
        }

        // Masks the ISV client secret in a URI before it is logged
        private static String redactSecret(Uri uri) {
            // Opaque URIs are returned as they are, because Android's getQueryParameter throws on
            // them.
            if (!uri.isHierarchical()) return uri.toString();
            String secret = uri.getQueryParameter("ISV_clientSecret");
            // The secret is replaced in its encoded form, matching how it appears in the URI
            // string; for example, a space in the secret appears as %20.
            return secret == null || secret.isEmpty() ? uri.toString() : uri.toString().replace(Uri.encode(secret), "***");
        }

        /**
         * Rounds to the nearest cent via Math.round, so 0.2601 × 100 = 26.01 becomes "26" and
         * 17.34 becomes "1734".
         */
        private String toCents(double amount) {
            return Long.toString(Math.round(amount * 100D));
        }

        /**
         * Expects whole cents, so "1734" gives 17.34. A decimal or non-numeric string throws
         * NumberFormatException, which ends up in the receipt-sending catch.
         */
        private double fromCents(String amount) {
            return Long.parseLong(amount) / 100.0;
        }

    }

    /**
     * <p>Implement a {@link TillPrinterService} client for built-in printers of
     * Viva.com terminals, accessed through the Ciontek POS service.</p>
     *
     * <p>The implementation only works on devices where the Ciontek POS service
     * is available.</p>
     */
    public static class VivaWalletPrinterService extends TillPrinterService {
        /**
         * One binder is cached for the whole process and shared by every printer service instance;
         * a null value means none is bound yet or the last one was dropped.
         */
        private static ICiontekPosService ciontekPosService;

        /**
         * Fetches the "posmanager" binder through reflection on ServiceManager and wraps it in the
         * AIDL interface, which yields null when no binder exists. Any exception leaves the cache
         * null, so each later call tries again.
         */
        private static ICiontekPosService posService() {
            if (ciontekPosService == null) try {
                Class<?> clazz = Class.forName("android.os.ServiceManager");
                ciontekPosService = ICiontekPosService.Stub.asInterface((IBinder) clazz.getMethod("getService", String.class).invoke(clazz.newInstance(), "posmanager"));
                logger.warn("Opened Ciontek printer service");
            } catch (Exception e) {
                ciontekPosService = null;
            }
            return ciontekPosService;
        }

        /**
         * Drops the cached binder so the next posService() call binds anew; the warning is logged
         * only when a binder was actually held.
         */
        private static synchronized void closePosService(Exception e) {
            if (ciontekPosService != null)
                logger.warn("Closing Ciontek printer service", e);
            ciontekPosService = null;
        }

        /**
         * Binding is a side effect, so a true result also leaves the binder cached.
         */
        public static boolean locallyAvailable() {
            return posService() != null;
        }

        /**
         * A missing service surfaces as NullPointerException via requireNonNull and is treated
         * like a remote failure: the binder is dropped and null is returned.
         */
        public static String getDeviceID() {
            try {
                return Objects.requireNonNull(posService()).getDeviceId();
            } catch (NullPointerException | RemoteException e) {
                closePosService(e);
                return null;
            }
        }

        private final AbstractCommandHandler commandHandler;
        private final Context context;
        private final Typeface font;

        /**
         * Throws if the service cannot be bound, so a constructed instance had a binder at that
         * moment.
         */
        public VivaWalletPrinterService(AbstractCommandHandler commandHandler, Context context,
                           Typeface font, String encryptionKey, String macKey) throws IOException {
            super(encryptionKey, macKey);
            this.commandHandler = commandHandler;
            this.context = context;
            this.font = font;
            if (posService() == null)
                throw new IOException("Ciontek printer service not available");
        }

        /**
         * Print initialisation must return 0, otherwise no printer is created. The printer's NV
         * bitmap cache lives in a cache subfolder named after the command handler's id.
         */
        @Override
        protected TillPrinter createTillPrinter() throws IOException {
            try {
                int rc = Objects.requireNonNull(posService()).Lib_PrnInit();
                if (rc != 0) throw new IOException("Lib_PrnInit returned " + rc);
            } catch (NullPointerException | RemoteException e) {
                closePosService(e);
                throw new IOException("Lib_PrnInit failed: " + e.getMessage());
            }

            // Each printer created here keeps its own last-job status in printStatus.
            return new AndroidPrinter(384, 58, 30, font, true, false) {
                // Status from the last print job, reported once by getPrinterStatus()
                private EnumSet<TillPrinter.PrinterStatus> printStatus;

                // The status of the last print job is returned once; the finally block clears it,
                // so the next query asks the device live. A failed live query drops the binder and
                // reports RECOVERABLE_ERROR.
                @Override
                protected EnumSet<PrinterStatus> getPrinterStatus() {
                    try {
                        return printStatus != null ? printStatus : printerStatus(Objects.requireNonNull(posService()).Lib_PrnCheckStatus());
                    } catch (NullPointerException | RemoteException e) {
                        closePosService(e);
                        logger.warn("Lib_PrnCheckStatus failed: {}", e.getMessage(), e);
                        return EnumSet.of(PrinterStatus.RECOVERABLE_ERROR);
                    } finally {
                        printStatus = null;
                    }
                }

                // Renders the receipt up to maxHeight, thresholds it to monochrome at 0.3 and
                // sends the bitmap. A non-zero result is recorded as OFFLINE; otherwise the result
                // of starting the print is recorded. Status codes never throw here and surface
                // only through getPrinterStatus.
                @Override
                protected void printReceipt(CutMode cutMode, int maxHeight) throws IOException {
                    try {
                        Bitmap bmp = generateReceiptBitmap(maxHeight, Bitmap.Config.RGB_565);
                        makeMonochrome(bmp, .3f);
                        int rc = posService().Lib_PrnBmp(bmp);
                        if (rc != 0) {
                            logger.warn("Lib_PrnBmp returned {}", rc);
                            printStatus = EnumSet.of(PrinterStatus.OFFLINE);
                        } else {
                            printStatus = printerStatus(posService().Lib_PrnStart());
                        }
                    } catch (RemoteException e) {
                        closePosService(e);
                        throw new IOException("Lib_PrnBmp failed: " + e.getMessage());
                    }
                }

                // Zero means no problem, the listed codes map as shown, and any other code becomes
                // RECOVERABLE_ERROR.
                private EnumSet<PrinterStatus> printerStatus(int rc) {
                    switch (rc) {
                        case  0: return EnumSet.noneOf(PrinterStatus.class);
                        case -1: return EnumSet.of(PrinterStatus.OUT_OF_PAPER);
                        case -2: return EnumSet.of(PrinterStatus.HIGH_TEMPERATURE);
                        case -1014:
                        case -1015:
                        case -1021: return EnumSet.of(PrinterStatus.OUT_OF_PAPER);
                        case -1022: return EnumSet.of(PrinterStatus.HIGH_TEMPERATURE);
                        default:
                            return EnumSet.of(PrinterStatus.RECOVERABLE_ERROR);
                    }
                }

                @Override
                protected void openCashDrawer(int pin, int onTimeMs) {
                    // No cash drawer support
                }

            }.enableNVBitmapCache(new File(context.getCacheDir(), commandHandler.id()));
        }

    }
}
