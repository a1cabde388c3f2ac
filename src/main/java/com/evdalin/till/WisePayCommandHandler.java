/*
 * Drives an external WisePay payment app on this device through Android intents and exposes it as
 * a till terminal service. triggerTerminalTransaction builds a PAYMENT or PAYMENT_VOID intent from
 * the transaction options, marks the transaction begun and starts the app through the main
 * activity. The result callback reports the outcome, builds a receipt from the app's JSON and, in
 * a finally block, ends the transaction. The service remembers the receipt id and command of the
 * last transaction, so a reversal can refer back to a preceding purchase. Receipt fields are
 * filled by walking the JSON recursively and mapping known keys.
 */
package com.evdalin.till;

import android.app.Activity;
import android.content.Intent;

import com.evdalin.android.ActivityUtils;
import com.evdalin.till.pi.AbstractCommandHandler;
import com.evdalin.till.pi.TLV;
import com.evdalin.till.pi.TerminalService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WisePayCommandHandler extends AbstractCommandHandler {

    private static final Logger logger = LoggerFactory.getLogger(WisePayCommandHandler.class);

    private final MainActivity mainActivity;

    public WisePayCommandHandler(MainActivity mainActivity, String id, String model, String version) {
        // The name joins the given id with "WisePay", so an id of "till1" gives the name
        // "till1/WisePay", while the fixed "WisePay" is passed in the id position.
        super(id + '/' + "WisePay", "WisePay", Type.TERMINAL, model, version);
        this.mainActivity = mainActivity;
    }

    @Override
    protected synchronized void updateServices() {
        final Collection<Service> services = new ArrayList<>();
        // T0 is added once, and later calls pass an empty collection.
        if (getService("T0") == null) {
            services.add(new WisePayService("T0", "WisePay Terminal"));
        }
        updateServices(services, Collections.emptyList());
    }

    public class WisePayService extends TerminalService {

        /**
         * Null whenever the last transaction produced no receipt; together with
         * lastTransactionCommand it decides whether a reversal is allowed.
         */
        private String lastTransactionID;
        private TransactionOptions.Command lastTransactionCommand;

        private WisePayService(String id, String model) {
            super(WisePayCommandHandler.this, id, model, null);
        }

        @Override
        protected void cancelTerminalTransaction() {

        }

        @Override
        protected void triggerTerminalTransaction(final TransactionOptions opts) throws IOException {
            final Intent intent;
            // Only purchases and reversals are supported; any other command throws before
            // beginTransaction, so no transaction is begun for it.
            switch (opts.command) {
                case PURCHASE:
                    // The charged amount is the sale plus cashback, and the extra amount goes
                    // separately as the tip: amounts of 10.0 and 2.5 send "12.5".
                    intent = new Intent("android.intent.action.PAYMENT")
                            .putExtra("isExternal", true)
                            .putExtra("apiVersion", "1.0")
                            .putExtra("amount", Double.toString(opts.txAmount + opts.cbAmount))
                            .putExtra("tipAmount", Double.toString(opts.extraAmount));
                    break;
                case REVERSAL:
                    // A reversal needs a receipt id from a preceding purchase. After a failed or
                    // aborted purchase the id is null, and after a reversal the command is
                    // REVERSAL, so a second reversal in a row is refused.
                    if (lastTransactionID == null || lastTransactionID.equals("") || lastTransactionCommand != TransactionOptions.Command.PURCHASE) {
                        throw new IllegalStateException("No previous transaction to reverse");
                    }
                    intent = new Intent("android.intent.action.PAYMENT_VOID")
                            .putExtra("isExternal", true)
                            .putExtra("apiVersion", "1.0")
                            .putExtra("transactionId", lastTransactionID);

                    break;
                default:
                    throw new CommandException(TerminalCommandError.UNSUPPORTED_TRANSACTION_TYPE, "Unsupported transaction type: " + opts.command);
            }
            // Begun only after the intent is built, so a refused reversal or an unsupported
            // command leaves no open transaction.
            beginTransaction(opts.command);
            ActivityUtils.startActivity(mainActivity, intent, new ActivityUtils.ActivityResultHandler() {
                @Override
                public void onActivityResult(int resultCode, Intent intent) {
                    try {
                        logger.info("Result code {}, intent {} {}", resultCode, intent);
                        final Receipt receipt;
                        if (resultCode == Activity.RESULT_CANCELED) {
                            // The transaction did not take place.
                            reportTransactionOutcome(opts.command, TransactionOutcome.ABORTED);
                            // Each sleep delays the receipt and endTransaction by a fixed two or
                            // three seconds after an outcome is reported.
                            Thread.sleep(3000);
                            receipt = null;
                        } else if (resultCode == Activity.RESULT_OK) {
                            reportTransactionOutcome(opts.command, TransactionOutcome.OK);
                            Thread.sleep(3000);
                            // A reversal is typed PURCHASE_REVERSAL and anything else PURCHASE;
                            // the app's details arrive as a JSON string in the "json" extra, and a
                            // missing intent yields no receipt.
                            receipt = intent != null ? createReceipt(opts.command == TransactionOptions.Command.REVERSAL ? Receipt.TransactionType.PURCHASE_REVERSAL : Receipt.TransactionType.PURCHASE, opts, new JSONObject(intent.getStringExtra("json"))) : null;
                            // The receipt is sent only when the options ask for it, with a timeout
                            // of 60000.
                            if (receipt != null && opts.sendReceipt) {
                                receipt.send(60000);
                            }
                        } else {
                            // An error occurred: -2 means the transaction failed, other codes are unexpected.
                            if (resultCode == -2) {
                                reportTransactionOutcome(opts.command, TransactionOutcome.FAILED);
                                Thread.sleep(3000);
                            } else {
                                // A result code of 5, for example, reports the message "WisePay
                                // error 5", then after two seconds the failure.
                                reportMessage(String.format(Locale.ENGLISH, "WisePay error %d", resultCode));
                                Thread.sleep(2000);
                                reportTransactionOutcome(opts.command, TransactionOutcome.FAILED);
                                Thread.sleep(2000);
                            }
                            receipt = null;
                        }
                        // Each completed callback overwrites the last transaction; a failure or
                        // abort clears the id, so a later reversal is refused.
                        lastTransactionID = receipt != null ? (String) receipt.get(TLV.Tag.TILL_CARD_TRANSACTION_ID) : null;
                        lastTransactionCommand = opts.command;
                    } catch (Exception e) {
                        logger.error("Failed to process activity response {}: {}", resultCode, e.getMessage(), e);
                    } finally {
                        try {
                            // Runs on every path, with success passed only for RESULT_OK; a
                            // failure here is logged instead of being thrown out of the callback.
                            endTransaction(opts.command, resultCode == Activity.RESULT_OK);
                        } catch (Exception e) {
                            logger.error("Failed to report end-of-transaction: {}", e.getMessage(), e);
                        }
                    }
                }
            });
        }

        /**
         * Every receipt built here is marked approved online and carries a merchant and a
         * cardholder copy flag set to true; its amounts are in the transaction's currency.
         */
        private TerminalService.Receipt createReceipt(TerminalService.Receipt.TransactionType transactionType, TransactionOptions opts, JSONObject json) throws JSONException {
            // The currency code and exponent come from the options, not the JSON; the JSON walk
            // then fills in the remaining fields.
            Receipt receipt = createReceipt(transactionType, true, true).bankAgentName("WisePay").status(TerminalService.Receipt.Status.APPROVED_ONLINE)
                    .currencyExponent(opts.currencyExponent).currencyCode(opts.currencyCode);
            return receiptFromJSON(receipt, json);
        }

        /**
         * Walks one JSON level. Each non-empty value is logged, the five container keys are parsed
         * as nested JSON and walked into the same receipt, and other known keys set one field
         * each, while unknown keys are ignored. At the end of each level, a requestedAmount from
         * that level becomes the transaction amount only when none is set yet: "10.00" with no
         * approvedAmount gives 10.0.
         */
        private TerminalService.Receipt receiptFromJSON(TerminalService.Receipt receipt, JSONObject json) throws JSONException {
            Double amount = null;
            for (Iterator<String> i = json.keys(); i.hasNext(); ) {
                String key = i.next();
                String val = json.getString(key);
                logger.info("receiptFromJSON: {} = '{}'", key, val);
                // Empty strings are skipped, so a blank field leaves the receipt value as it was.
                if ("".equals(val)) {
                    continue;
                }
                switch (key) {
                    case "receiptData":
                        receipt = receiptFromJSON(receipt, new JSONObject(val));
                        break;
                    case "cardData":
                        receipt = receiptFromJSON(receipt, new JSONObject(val));
                        break;
                    case "WAPIResults":
                        receipt = receiptFromJSON(receipt, new JSONObject(val));
                        break;
                    case "WAPIResult":
                        receipt = receiptFromJSON(receipt, new JSONObject(val));
                        break;
                    case "amountDetails":
                        receipt = receiptFromJSON(receipt, new JSONObject(val));
                        break;
                    case "transactionDate":
                        // Milliseconds since epoch
                        receipt.transactionDate(new Date(Long.parseLong(val)));
                        break;
                    case "entryMode":
                        receipt.entryMode(entryMode(val));
                        break;
                    case "cvmMode":
                        receipt.verificationMethod(verificationMethod(val));
                        break;
                    case "txnid":
                        receipt.transactionID(val);
                        break;
                    case "stan":
                        receipt.transmissionID(val);
                        break;
                    case "approvalCode":
                        receipt.authApprovalCode(val);
                        break;
                    case "responseCode":
                        receipt.authResponseCode(val);
                        break;
                    case "requestedAmount":
                        amount = Double.parseDouble(val);
                        break;
                    case "approvedAmount":
                        receipt.txAmount(Double.parseDouble(val));
                        break;
                    case "Tip":
                        receipt.extraAmount(Double.parseDouble(val));
                        break;
                    case "terminalMid":
                        receipt.acquirersRefNo(val);
                        break;
                    case "terminalTid":
                        receipt.terminalID(val);
                        break;
                    case "batchNumber":
                        // A non-numeric value throws NumberFormatException, which ends the walk
                        // and is caught by the result handler.
                        receipt.batchID(Integer.parseInt(val));
                        break;
                    case "maskedPan":
                        // The app masks digits with X, and they are shown as *, so 1234XXXX5678
                        // becomes 1234****5678.
                        receipt.pan(val.replace('X', '*'));
                        break;
                    case "aid":
                        receipt.aid(val);
                        break;
                    case "app":
                        receipt.cardApp(val);
                        break;
                    case "tvr":
                        receipt.tvr(val);
                        break;
                    case "tsi":
                        receipt.tsi(val);
                        break;
                }
            }

            if (receipt.get(TLV.Tag.TILL_CARD_RECEIPT_TX_AMOUNT) == null && amount != null) {
                receipt.txAmount(amount);
            }

            return receipt;
        }

        /**
         * Maps the app's CVM names to receipt verification methods; the listed unmapped names and
         * any unknown name are logged as errors and recorded as NONE.
         */
        private Receipt.VerificationMethod verificationMethod(String cvmMode) {
            switch (cvmMode) {
                case "NO_CVM":
                    return Receipt.VerificationMethod.CVM_NOT_REQUIRED;
                case "ONLINE_PIN":
                    return Receipt.VerificationMethod.ONLINE_PIN;
                case "OFFLINE_PIN":
                    return Receipt.VerificationMethod.OFFLINE_PIN;
                case "SIGNATURE":
                    return Receipt.VerificationMethod.SIGNATURE;
                case "OFFLINE_PIN_SIGN":
                    return Receipt.VerificationMethod.OFFLINE_PIN_AND_SIGNATURE;
                case "NONE":
                    return Receipt.VerificationMethod.NONE;

                // Unmapped modes
                case "ONLINE_PIN_SIGN":
                case "PIN_BYPASS":
                case "CDCVM":
                case "UNKNOWN":
                case "OTHER":
                default:
                    logger.error("Unsupported CVM Mode: {}", cvmMode);
                    return Receipt.VerificationMethod.NONE;
            }
        }

        /**
         * FALLBACK is recorded as MAGSTRIPE with a warning, and any unknown name is logged and
         * recorded as MANUAL.
         */
        private Receipt.EntryMode entryMode(String entryMode) {
            switch (entryMode) {
                case "MAGSTRIPE":
                    return Receipt.EntryMode.MAGSTRIPE;
                case "CONTACTLESS":
                    return Receipt.EntryMode.CONTACTLESS;
                case "MANUAL":
                    return Receipt.EntryMode.MANUAL;
                case "CHIP":
                    return Receipt.EntryMode.CHIP;
                case "FALLBACK":
                    logger.warn("Entry mode: FALLBACK => MAGSTRIPE");
                    return Receipt.EntryMode.MAGSTRIPE;
                default:
                    logger.error("Unsupported entry mode: {} => MANUAL", entryMode);
                    return Receipt.EntryMode.MANUAL;
            }
        }
    }
}
