/*
 * Connects a card-payment terminal, implemented by a concrete subclass, with the ECR on the other
 * side of commandHandler. Commands from the ECR enter through handleCommand: a trigger is parsed
 * into TransactionOptions and passed to triggerTerminalTransaction, and a cancel goes to
 * cancelTerminalTransaction. In the other direction the subclass calls the report*, request*,
 * print and Receipt methods, which build TLV trees and send them through executeCommand. Every
 * event gets a common header from reportEvent and is dropped while the service is not activated.
 * Activation is switched through the TILL_TERM_ACTIVATED property and cleared by close, and
 * triggering a transaction requires it to be set.
 */
package com.evdalin.till.pi;

import com.evdalin.util.CodeUtils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the terminal-specific trigger and cancel logic; everything else here
 * translates between terminal activity and TLV messages for the ECR.
 */
public abstract class TerminalService extends AbstractCommandHandler.Service {
	protected final AbstractCommandHandler commandHandler;
	private static final Logger logger = LoggerFactory.getLogger(TerminalService.class);
	/**
	 * Copied into every event as TILL_TERM_MAY_CANCEL (1 or 0) by reportEvent, so a change takes
	 * effect from the next reported event.
	 */
	private boolean ecrMayCancelTx;
	/**
	 * Volatile because it is written from property and close handling but read when events are
	 * reported and when triggers arrive, possibly on other threads; it gates both outgoing events
	 * and incoming triggers.
	 */
	protected volatile boolean activated;

	public enum TerminalCommandError {
		UNSUPPORTED_TRANSACTION_TYPE, TRANSACTION_IN_PROGRESS, SIGNATURE_NOT_OBTAINED, RECOVERY_FAILED, CONFIGURATION_ERROR
	}

	/**
	 * Parameters of one terminal transaction as decoded by handleCommand; amounts are in major
	 * currency units (already divided by 10^currencyExponent), and txAmount already includes
	 * extraAmount by the time the subclass sees it.
	 */
	public static class TransactionOptions implements Serializable {
		private static final long serialVersionUID = 7624560831371510313L;
		public int currencyExponent;
		public String currencyCode;
		public double txAmount;
		public double cbAmount;
		public double vatAmount;
		public double extraAmount;
		public String requestID;
		public String origTxRef;
		public boolean sendReceipt;
		public Command command;

		public enum Command {
			LOGON, PURCHASE, REFUND, REVERSAL, CLOSE_BATCH, RECOVER
		}

		/**
		 * Delegates formatting to CodeUtils.toString, supplying a getter that reads each field
		 * with Field.get, so new public fields show up without changes here.
		 */
		public String toString() {
			return CodeUtils.toString(this, new CodeUtils.FieldValueGetter() {
				@Override
				public Object getFieldValue(Object obj, Field field) throws IllegalAccessException {
					return field.get(obj);
				}
			});
		}
	}

	/**
	 * Registers as a TERM service under the given id; events reported later carry this id so the
	 * ECR can tell which service sent them.
	 */
	protected TerminalService(AbstractCommandHandler commandHandler, String id, String xmlns, EnumSet<Hint> hints) {
		super(id, xmlns, Type.TERM, hints);
		this.commandHandler = commandHandler;
		this.ecrMayCancelTx = false;
	}

	/**
	 * Deactivating first means reportEvent drops anything the subclass tries to report while it
	 * cancels, so no events reach the ECR after close starts.
	 */
	@Override
	public void close() throws IOException {
		setActivated(false);
		cancelTerminalTransaction();
	}

	/**
	 * Thin pass-through to the shared command handler; dialogs, print jobs, events and receipts
	 * all leave through here, and Receipt.send calls it on its owning service.
	 */
	public TLV executeCommand(TLV command, int tmo) throws IOException {
		return commandHandler.executeCommand(command, tmo);
	}

	protected abstract void triggerTerminalTransaction(TransactionOptions opt) throws IOException;
	protected abstract void cancelTerminalTransaction() throws IOException;


	/**
	 * Set if the ECR may cancel the ongoing terminal transcation. The default is not to allow ECR to cancel.
	 * @param mayCancel if the ECR is allowed to cancel the terminal transaction.
	 */
	public void ecrMayCancelTerminalTransaction(boolean mayCancel) {
		ecrMayCancelTx = mayCancel;
	}

	/**
	 * Notify ECR that a transaction has begun.
	 * @param type transaction type
	 * @throws IOException
	 */
	public void beginTransaction(TransactionOptions.Command type) throws IOException {
		// Sends a "tx" event with state "begin"; pair it with endTransaction or failTransaction
		// for the same type so the ECR sees the transaction finish.
		reportEvent("tx", new TLV(TLV.Tag.TILL_TERM_TX_TYPE, CodeUtils.enumToString(type)),
				new TLV(TLV.Tag.TILL_TERM_TX_STATE, "begin"));
	}

	/**
	 * Notify ECR that the transaction is finished.
	 * @param type transaction type
	 * @param ok true if successful
	 * @throws IOException
	 */
	public void endTransaction(TransactionOptions.Command type, boolean ok) throws IOException {
		// Same event shape as beginTransaction, with the state set to "success" or "failure" from
		// ok.
		reportEvent("tx", new TLV(TLV.Tag.TILL_TERM_TX_TYPE, CodeUtils.enumToString(type)),
				new TLV(TLV.Tag.TILL_TERM_TX_STATE, ok ? "success" : "failure"));
	}

	/**
	 * Notify ECR that authorization failed. For instance if user cancelled, or no host connection or rejected by card.
	 * @param type
	 * @param ex
	 * @throws IOException
	 */
	public void failTransaction(TransactionOptions.Command type, Exception ex) throws IOException {
		// A CommandException contributes its own error code; any other exception is reported under
		// the GENERAL_ERROR code, and its message (possibly null) is sent as the error text either
		// way.
		String errorCode = ex instanceof AbstractCommandHandler.CommandException ?
				((AbstractCommandHandler.CommandException) ex).errorCode
				: CodeUtils.enumToString(AbstractCommandHandler.CommandError.GENERAL_ERROR);
		reportEvent("tx", new TLV(TLV.Tag.TILL_ERROR_MESSAGE, ex.getMessage()),
				new TLV(TLV.Tag.TILL_ERROR_CODE, errorCode),
				new TLV(TLV.Tag.TILL_TERM_TX_TYPE, CodeUtils.enumToString(type)),
				new TLV(TLV.Tag.TILL_TERM_TX_STATE, "failure"));
	}

	/**
	 * Asks the ECR to print some receipt data.
	 * @param data the receipt data, with newline character as separator
	 * @param tmo timeout in ms before command is cancelled
	 * @throws IOException
	 * @throws CommandException if an error occurs (either on the ECR machine or on the terminal)
	 */
	public void print(String data, int tmo) throws IOException {
		// Wraps the text in a TILL_PRINT command with a single TILL_PRINT_DATA child and waits up
		// to tmo for the ECR's reply.
		TLV res = executeCommand(new TLV(TLV.Tag.TILL_PRINT, new TLV[] {
				new TLV(TLV.Tag.TILL_PRINT_DATA, data) }), tmo);
		// Anything other than an ACK counts as failure; the ECR's own error message is used when
		// present, otherwise a default text.
		if (res.tag() != TLV.Tag.TILL_ACK)
			throw new AbstractCommandHandler.CommandException(AbstractCommandHandler.CommandError.GENERAL_ERROR,
					res.getString(TLV.Tag.TILL_ERROR_MESSAGE, "ECR failed to print text"));
	}

	/**
	 * Standard messages for a simple customer-facing dialog.
	 */
	public enum CustomerDialog {
		CONNECTING,
		SENDING,
		RECEIVING,
		PROCESSING,
		PLEASE_WAIT,
		PRINTING,
		NEW_CUSTOMER,
		WAIT_FOR_AMOUNT,
		INSERT_CARD,
		PRESENT_CARD,
		ENTER_ACCOUNT,
		ENTER_AMOUNT,
		ENTER_CASHBACK,
		ENTER_TOTAL_AMOUNT,
		CONFIRM_AMOUNT,
		ENTER_PIN,
		ENTER_PIN_SIGNATURE_ALLOWED,
		ENTER_PIN_SIGNATURE_NOT_ALLOWED,
		REMOVE_CARD,
		APPROVED,
		APPROVED_PLEASE_SIGN,
	};

	/**
	 * Show simple predefined dialog
	 * @param msg dialog type
	 * @throws IOException
	 */
	public void reportCustomerDialog(CustomerDialog msg) throws IOException {
		// Translates the enum into a dialog key the ECR understands: most sale-flow prompts become
		// "sale." plus the enum's CodeUtils string form, progress messages become "msg." plus that
		// form, and a few constants get fixed keys that do not follow the naming.
		String dialog;
		switch (msg) {
		case NEW_CUSTOMER:
		case WAIT_FOR_AMOUNT:
		case INSERT_CARD:
		case PRESENT_CARD:
		case ENTER_AMOUNT:
		case ENTER_CASHBACK:
		case ENTER_TOTAL_AMOUNT:
		case CONFIRM_AMOUNT:
		case ENTER_PIN:
		case REMOVE_CARD:
			// These prompts share the "sale." prefix, so renaming one of these constants changes
			// the key sent to the ECR.
			dialog = "sale." + CodeUtils.enumToString(msg);
			break;

		// ENTER_ACCOUNT and the two PIN variants do not follow the enum names, so their keys are
		// written out literally.
		case ENTER_ACCOUNT:
			dialog = "sale.debit-credit";
			break;
		case ENTER_PIN_SIGNATURE_ALLOWED:
			dialog = "sale.enter-pin.signature";
			break;
		case ENTER_PIN_SIGNATURE_NOT_ALLOWED:
			dialog = "sale.enter-pin.no-signature";
			break;

		// Status and progress messages share the "msg." prefix rather than "sale.".
		case CONNECTING:
		case SENDING:
		case RECEIVING:
		case PROCESSING:
		case PLEASE_WAIT:
		case PRINTING:
			dialog = "msg." + CodeUtils.enumToString(msg);
			break;

		case APPROVED:
			dialog = "msg.chaoi.661";
			break;
		case APPROVED_PLEASE_SIGN:
			dialog = "msg.chaoi.662";
			break;
		// Reached only for constants not listed above; the event is then sent with a null dialog
		// value.
		default:
			dialog = null;
			break;
		}
		// Sent as a "ui" event, so it only reaches the ECR while the service is activated.
		reportEvent("ui", new TLV(TLV.Tag.TILL_TERM_UI_DIALOG, dialog));
	}

	/**
	 * Show menu asking user to select one alternative
	 * @param caption
	 * @param choices the choices
	 * @throws IOException
	 */
	public void reportCustomerMenu(String caption, String... choices) throws IOException {
		// The caption goes first and each choice follows as its own TILL_TERM_UI_PARAM, so the ECR
		// tells them apart only by position; no choices gives a menu with just the caption.
		List<TLV> tlvs = new ArrayList<>();
		tlvs.add(new TLV(TLV.Tag.TILL_TERM_UI_DIALOG, "menu"));
		tlvs.add(new TLV(TLV.Tag.TILL_TERM_UI_PARAM, caption));
		for (String choice: choices)
			tlvs.add(new TLV(TLV.Tag.TILL_TERM_UI_PARAM, choice));
		reportEvent("ui", tlvs.toArray(new TLV[tlvs.size()]));
	}


	/**
	 * Show simple information message to user.
	 * @param message
	 * @throws IOException
	 */
	public void reportMessage(String message) throws IOException {
		// Uses the fixed "msg.custom" key with the free text as its only parameter, for messages
		// that have no predefined dialog.
		reportEvent("ui", new TLV(TLV.Tag.TILL_TERM_UI_DIALOG, "msg.custom"),
				new TLV(TLV.Tag.TILL_TERM_UI_PARAM, message));
	}

	/**
	 * Each constant carries a numeric message id; fromID maps an id back to its constant, and
	 * reportContactlessMessage uses the id to build dialog keys for messages without a matching
	 * CustomerDialog.
	 */
	public enum ContactlessMessage {
		APPROVED				(0x03),
		NOT_AUTHORISED			(0x07),
		ENTER_PIN				(0x09),
		PROCESSING_ERROR 		(0x0F),
		REMOVE_CARD				(0x10),
		WELCOME					(0x14),
		PRESENT_CARD			(0x15),
		PROCESSING				(0x16),
		CARD_READ_OK			(0x17),
		INSERT_OR_SWIPE_CARD	(0x18),
		ONE_CARD_ONLY			(0x19),
		PLEASE_SIGN				(0x1A),
		PLEASE_WAIT				(0x1B),
		TRY_ANOTHER_CARD		(0x1C),
		INSERT_CARD				(0x1D),
		NO_MESSAGE				(0x1E),
		SEE_PHONE				(0x20),
		PRESENT_CARD_AGAIN		(0x21),
		;
		/**
		 * Orders a constant against a raw key by subtracting the key from the constant's id;
		 * negative, zero and positive mean below, equal and above.
		 */
		private static final CodeUtils.KeyComparator<ContactlessMessage, Integer> COMP = new CodeUtils.KeyComparator<ContactlessMessage, Integer>() {
			@Override
			public int compare(ContactlessMessage message, Integer key) { return message.id - key; }};
		public final int id;
		ContactlessMessage(int id) {
			this.id = id;
		}
		/**
		 * Looks the id up among values() through CodeUtils.findValueWithKey using COMP; what
		 * happens for an unknown id is decided there.
		 */
		public static ContactlessMessage fromID(int id) {
			return CodeUtils.findValueWithKey(ContactlessMessage.values(), id, COMP);
		}
	}

	/**
	 * Report that a contactless transaction status of some sort has been achieved. Note that some of the status are
	 * also transactional and may for instance indicate that the transaction has been authorised.
	 * @param msg status / transaction result
	 * @throws IOException
	 */
	public void reportContactlessMessage(ContactlessMessage msg) throws IOException {
		// Messages that match an existing customer or error dialog are routed through
		// reportCustomerDialog or reportError so the ECR sees the same keys as for contact
		// transactions; the rest get a contactless-specific key.
		switch (msg) {
		case APPROVED:
			reportCustomerDialog(CustomerDialog.APPROVED);
			break;
		case NOT_AUTHORISED:
			reportError(ErrorDialog.HOST_DECLINED);
			break;
		case PROCESSING_ERROR:
			reportError(ErrorDialog.GENERAL_ERROR);
			break;
		case ENTER_PIN:
			reportCustomerDialog(CustomerDialog.ENTER_PIN);
			break;
		case REMOVE_CARD:
			reportCustomerDialog(CustomerDialog.REMOVE_CARD);
			break;
		case WELCOME:
			reportCustomerDialog(CustomerDialog.NEW_CUSTOMER);
			break;
		case PRESENT_CARD:
			reportCustomerDialog(CustomerDialog.PRESENT_CARD);
			break;
		case CARD_READ_OK:
		case INSERT_OR_SWIPE_CARD:
		case ONE_CARD_ONLY:
		case TRY_ANOTHER_CARD:
		case INSERT_CARD:
		case SEE_PHONE:
		case PRESENT_CARD_AGAIN:
			// Key is "msg.ctls." plus the id in lowercase hex, e.g. CARD_READ_OK (0x17) gives
			// "msg.ctls.17" and TRY_ANOTHER_CARD (0x1C) gives "msg.ctls.1c".
			reportEvent("ui",
					new TLV(TLV.Tag.TILL_TERM_UI_DIALOG,
						"msg.ctls." + Integer.toString(msg.id, 16).toLowerCase()));
			break;
		case PROCESSING:
			reportCustomerDialog(CustomerDialog.PROCESSING);
			break;
		case PLEASE_WAIT:
			reportCustomerDialog(CustomerDialog.PLEASE_WAIT);
			break;
		case PLEASE_SIGN:
			reportCustomerDialog(CustomerDialog.APPROVED_PLEASE_SIGN);
			break;
		// NO_MESSAGE produces no event at all.
		case NO_MESSAGE:
			// Do nothing
			break;
		}
	}


	/**
	 * Report an error result from CHAOI
	 * @param code the error message code
	 * @param params optional parameters (up to two are sent)
	 * @throws IOException
	 */
	@Deprecated
	public void reportCHAOIError(int code, String... params) throws IOException {
		// Only the first two params are sent; for a missing one a null is passed to reportEvent in
		// its place, and extra ones are silently ignored.
		reportEvent("ui", new TLV(TLV.Tag.TILL_TERM_UI_DIALOG, "msg.chaoi." + code),
				(params.length > 0) ? new TLV(TLV.Tag.TILL_TERM_UI_PARAM, params[0].toString()) : null,
				(params.length > 1) ? new TLV(TLV.Tag.TILL_TERM_UI_PARAM, params[1].toString()) : null);
	}


	/**
	 * Display of an error or warning to the user.
	 */
	public enum ErrorDialog {

		CARD_NOT_ACCEPTED 				("chaoi.668"),
		CARD_OR_APP_BLOCKED 			("chaoi.632"),
		CARD_EXPIRED					("chaoi.687"),	// Optional param: expiry date (YYYY-MM)
		AMOUNT_TOO_LOW					("chaoi.6141"),
		AMOUNT_TOO_HIGH					("chaoi.6142"),
		CASHBACK_TOO_HIGH				("chaoi.644"),

		PIN_CVM_REQUIRED				("chaoi.653"),
		SIGNATURE_CVM_REQUIRED 			("chaoi.667"),

		LOCALLY_DECLINED				("chaoi.6616"),

		HOST_DECLINED					("chaoi.666"),
		ISSUER_DECLINED					("chaoi.669"),

		ISSUER_UNAVAILABLE				("chaoi.6611"),

		UPDATE_IN_PROGRESS 				("chaoi.675"),
		UPDATE_REQUIRED					("chaoi.676"),

		REVERSAL_NOT_POSSIBLE			("chaoi.681"),
		TRANSACTION_TYPE_NOT_ALLOWED	("chaoi.6811"),
		LOGON_FAILED					("chaoi.682"),	// Optional param: phone number
		SNF_FULL						("chaoi.685"),	// Optional param: phone number

		CHIP_UNREADABLE					("chaoi.6211"),
		CHIP_APP_UNSUPPORTED_PLEASE_SWIPE ("chaoi.634"),
		CHIP_RID_UNSUPPORTED_PLEASE_SWIPE ("chaoi.6212"),
		CHIP_INVALID_PLEASE_SWIPE 		("chaoi.6213"),
		CHIP_NOT_ALLOWED_PLEASE_SWIPE 	("chaoi.6214"),

		CHIP_DETECTED_PLEASE_INSERT 	("chaoi.6221"),
		CHIP_DETECTED_PLEASE_INSERT_OR_FORCE_FALLBACK
										("chaoi.62210"),
		INSERT_OR_SWIPE_CARD				("chaoi.99634"),
		MAGSTRIPE_UNREADABLE 			("chaoi.6222"),
		MAGSTRIPE_INVALID 				("chaoi.6224"),
		MAGSTRIPE_NOT_ALLOWED 			("chaoi.6812"),

		MANUAL_INPUT_INVALID 			("chaoi.6231"),
		MANUAL_INPUT_NOT_ALLOWRD 		("chaoi.6232"),
		MANUAL_INPUT_INVALID_LENGTH 	("chaoi.6233"),
		MANUAL_INPUT_INVALID_DATE 		("chaoi.6234"),

		PIN_INVALID_PLEASE_RETRY 		("chaoi.6610"),
		PIN_INVALID_LAST_RETRY			("chaoi.6612"),

		CASHBACK_ONLY_ALLOWED_ONLINE 	("chaoi.6225"),
		TRANSACTION_ONLY_ALLOWED_ONLINE ("chaoi.6614"),
	    APPROVAL_CODE_INVALID 			("chaoi.6619"),

	    PASSWORD_INVALID 				("chaoi.693"),

	    CLOSE_BATCH_REQUIRED 			("chaoi.6810"),
	    CLOSE_BATCH_NOT_REQUIRED 		("chaoi.697"),

	    TECHNICAL_ERROR 				("chaoi.6813"),	// Optional param: phone number
	    HARDWARE_ERROR 					("chaoi.6815"),	// Optional param: phone number

		GENERAL_ERROR					("general-error"),
		PRINTER_BUFFER_OVERFLOW 		("printer.buffer-overflow"),
		PRINTER_BUSY 					("printer.busy>"),
		PRINTER_DATA_ERROR 				("printer.data-error"),
		PRINTER_MISSING_FONT 			("printer.missing-font"),
		PRINTER_OUT_OF_PAPER 			("printer.out-of-paper"),
		PRINTER_OVERHEATED 				("printer.overheated"),
		PRINTER_GENERAL_ERROR 			("printer.error"),
		PED_NOT_CONNECTED	 			("chaoi.689"),
		;
		/**
		 * Key suffix that reportError appends to "msg.", e.g. GENERAL_ERROR is sent as
		 * "msg.general-error".
		 */
		private final String id;

		ErrorDialog(String text) {
			this.id = text;
		}
	}


	/**
	 * Show a general error message. The mandatory message ID must be provided as well as possibly parameters.
	 * @param err error message ID and parameters
	 * @throws IOException
	 */
	public void reportError(ErrorDialog err, String... params) throws IOException {
		// Enforces the parameter count per message before anything is sent, so a wrong count
		// throws IllegalArgumentException and no event is reported.
		switch (err) {
		case TECHNICAL_ERROR:
		case HARDWARE_ERROR:
		case LOGON_FAILED:
		case SNF_FULL:
			// Phone-number messages take zero or one parameter.
			if (params.length != 0 && params.length != 1)
				throw new IllegalArgumentException("A single phone number parameter is expected for message " + err);
			break;

		case CASHBACK_TOO_HIGH:
		case AMOUNT_TOO_LOW:
		case AMOUNT_TOO_HIGH:
			// Amount messages take either nothing or exactly two parameters (currency code, then
			// amount); one alone is rejected.
			if (params.length != 0 && params.length != 2)
				throw new IllegalArgumentException("A currency code and an amount parameter is expected for message " + err);
			break;

		case CARD_EXPIRED:
			// The expiry date is optional, so zero or one parameter is accepted.
			if (params.length != 0 && params.length != 1)
				throw new IllegalArgumentException("A single expiry date (YYYY-MM) parameter is expected for message " + err);
			break;

		default:
			// Every other message takes no parameters.
			if (params.length != 0)
				throw new IllegalArgumentException("No parameters expected for message " + err);
			break;
		}
		// At most two params pass the checks above, so both slots are enough; an absent slot is
		// passed as null.
		reportEvent("ui", new TLV(TLV.Tag.TILL_TERM_UI_DIALOG, "msg." + err.id),
				(params.length > 0) ? new TLV(TLV.Tag.TILL_TERM_UI_PARAM, params[0].toString()) : null,
				(params.length > 1) ? new TLV(TLV.Tag.TILL_TERM_UI_PARAM, params[1].toString()) : null);
	}


	/**
	 * Report information about current card to ECR. This is normally called early in a transaction, but
	 * can be called as soon as information is available.
	 * @param pan PAN / account nr
	 * @param holder card holder name
	 * @param app application name
	 * @param cna card number app. Pass null if unknown.
	 * @throws IOException
	 */
	public void reportCardInfo(String pan, String holder, String app, String cna) throws IOException {
		// The PAN is masked with maskPAN before it leaves this method, and a null pan throws
		// there; cna is left out of the event when null.
		reportEvent("card", new TLV(TLV.Tag.TILL_TERM_CARD_PAN, maskPAN(pan)),
				new TLV(TLV.Tag.TILL_TERM_CARD_HOLDER, holder),
				new TLV(TLV.Tag.TILL_TERM_CARD_APP, app),
				cna != null ? new TLV(TLV.Tag.TILL_TERM_CARD_CNA, cna) : null);
	}

	public enum TransactionOutcome {
		OK,				// Outcome determined - successful
		ABORTED,		// Outcome determined - aborted by user or terminal
		FAILED,			// Outcome determined - network or technical error resulted in transaction failure
		MISMATCH,		// Mismatch found during close batch
		OFFLINE,		// Outcome not yet known - offline transaction in progress

	}

	/**
	 * Report the transaction outcome if different from the command result. This has no effect on the command result.
	 * Mismatch and offline outcomes can only be reported for close batch transactions.
	 * @param command the transaction type of the current transaction
	 * @param outcome the transaction outcome, if different from the status of the command result sent by the PCG
	 * @throws IOException
	 */
	public void reportTransactionOutcome(TransactionOptions.Command command, TransactionOutcome outcome) throws IOException {
		// MISMATCH and OFFLINE are accepted only with CLOSE_BATCH; any other command with either
		// outcome throws before anything is sent.
		if ((outcome == TransactionOutcome.MISMATCH || outcome == TransactionOutcome.OFFLINE)
				&& command != TransactionOptions.Command.CLOSE_BATCH)
			throw new IllegalArgumentException("Mismatches and offline status can only be reported for close-batch transacitons");
		// Builds the key "msg.result.<command>.<outcome>" from the CodeUtils string forms of both
		// enums; Locale.ROOT keeps formatting independent of the platform locale.
		reportEvent("ui", new TLV(TLV.Tag.TILL_TERM_UI_DIALOG, String.format(Locale.ROOT, "msg.result.%s.%s",
				CodeUtils.enumToString(command), CodeUtils.enumToString(outcome))));
	}


	/**
	 * Standard buttons for message dialog.
	 */
	public enum DialogButton {
		/**
		 * Ids are the key codes carriage return (13) for OK and escape (27) for CANCEL.
		 */
		OK('\r'), CANCEL('\033');

		/**
		 * Same subtraction-based comparison as in ContactlessMessage, used by fromID.
		 */
		private static final CodeUtils.KeyComparator<DialogButton, Integer> COMP = new CodeUtils.KeyComparator<DialogButton, Integer>() {
			@Override
			public int compare(DialogButton button, Integer key) { return button.id - key; }};
		public final int id;

		DialogButton(int id) {
			this.id = id;
		}

		public static DialogButton fromID(int id) {
			return CodeUtils.findValueWithKey(DialogButton.values(), id, COMP);
		}
	}

	/**
	 * Each constant's id is the dialog key sent as TILL_TERM_DIALOG_KEY by requestConfirmation.
	 */
	public enum ConfirmationDialog {
		CUSTOM_CONFIRMATION		("confirm.custom"),
		CONFIRM_REFUND 			("sale.confirm-refund"),
		CONFIRM_REVERSAL 		("sale.confirm-reversal"),

		PASSWORD_ERROR			("msg.password-error"),
		APPROVAL_CODE_REQUIRED	("sale.approval-code.required"),

		OUT_OF_PAPER			("msg.chaoi.688"),

		PRINT_NEXT_RECEIPT 		("sale.receipt.enter-for-next"),

		PRINT_CUSTOMER_RECEIPT 	("sale.receipt.purchase.retrieve-merchants"),
		PRINT_MERCHANT_RECEIPT 	("sale.receipt.retrieve-merchants"),
		SIGN_THEN_PRINT_MERCHANT_RECEIPT ("sale.receipt.refund.sign-customers"),
		VERIFY_THEN_PRINT_CUSTOMER_RECEIPT ("sale.receipt.purchase.sign-merchants"),
		;

		private final String id;

		ConfirmationDialog(String text) {
			this.id = text;
		}
	}

	/**
	 * Ask user for confirmation of some bigger step, typically as part of refund, purchase or variants.
	 * @param dialog	the dialog ID
	 * @param buttons	optional buttons
	 * @param tmo		timeout
	 * @param params	optional parameters
	 * @return the dialog result code
	 * @throws IOException
	 */
	public int requestConfirmation(ConfirmationDialog dialog, EnumSet<DialogButton> buttons, int tmo, String... params) throws IOException {
		// The request carries service id, dialog key and timeout first, then buttons, then params,
		// all as children of one TILL_TERM_DIALOG command.
		List<TLV> t = new ArrayList<>();
		t.add(new TLV(TLV.Tag.TILL_SERVICE_ID, id));
		t.add(new TLV(TLV.Tag.TILL_TERM_DIALOG_KEY, dialog.id));
		t.add(new TLV(TLV.Tag.TILL_TERM_DIALOG_TIMEOUT, tmo));
		// A null button set is treated as empty; each button is sent under the ENTER tag, CANCEL
		// included, unlike requestFormInput which uses a separate CANCEL tag.
		for (DialogButton e : buttons != null ? buttons : EnumSet.<DialogButton>noneOf(DialogButton.class))
			t.add(new TLV(TLV.Tag.TILL_TERM_DIALOG_ENTER, e.id));
		for (String p : params)
			t.add(new TLV(TLV.Tag.TILL_TERM_DIALOG_PARAM, p));
		// The command timeout is 5000 ms longer than the dialog timeout, so the ECR has time to
		// reply after its own dialog times out.
		return getDialogRC(executeCommand(new TLV(TLV.Tag.TILL_TERM_DIALOG, t), tmo + 5000));
	}

	/**
	 * Turns a dialog reply into its result code; 0 is never returned.
	 */
	private int getDialogRC(TLV res) throws AbstractCommandHandler.CommandException {
		int rc = 0;
		// A missing or non-numeric result code lands in the empty catch and leaves rc at 0.
		try { rc = (int) res.get(TLV.Tag.TILL_TERM_DIALOG_RC).numValue(); } catch (Exception ex) { }
		// A result code of 0, whether sent or defaulted, is treated as failure and raised with the
		// ECR's error message if it gave one.
		if (rc == 0)
			throw new AbstractCommandHandler.CommandException(AbstractCommandHandler.CommandError.GENERAL_ERROR,
					res.getString(TLV.Tag.TILL_ERROR_MESSAGE, "ECR failed to handle dialog: no result code"));
		return rc;
	}

	/**
	 * Each constant's id is the dialog key for requestFormInput.
	 */
	public enum FormDialog {
		CUSTOM_DIALOG			("form.custom"),
		CUSTOMER_ID				("sale.enter-id"),
		APPROVAL_CODE			("sale.approval-code"),
		PAYMENT_CODE			("sale.payment-code"),
		MAIN_PASSWORD			("password.merchant.main"),
		MERCHANT_PASSWORD		("password.merchant"),
		;
		private final String id;

		FormDialog(String text) {
			this.id = text;
		}
	}

	/**
	 * One input field of a form dialog; value carries the initial text out and, after a successful
	 * requestFormInput, the text the user entered.
	 */
	public static class DialogField {
		public enum Type {
			DIGIT		(0x0001),
			UPPER		(0x0002),
			LOWER		(0x0004),
			PUNCT		(0x0008),
			TEXT		(0x0000),
			TEL			(0x1000),
			EMAIL		(0x2000),
			CHECKBOX	(0x6000),
			RADIO		(0x7000),
			IMAGE		(0x8000)
			;
			/**
			 * Character-class bits (DIGIT to PUNCT) are meant to combine by OR; TEL, EMAIL,
			 * CHECKBOX and RADIO use bits in 0x7000 and overlap, e.g. TEL|EMAIL gives 0x3000,
			 * which is none of them.
			 */
			public final int id;
			Type(int id) { this.id = id;
			}
		}

		public enum Mode {
			NORMAL		(0x000),
			MONEY		(0x010),
			CENTS		(0x020),
			PASSWORD	(0x030),
			RIGHT_ALIGN	(0x040),
			NEGATIVE	(0x080),
			READ_ONLY	(0x100)
			;
			/**
			 * Mode bits live in 0x0F0 and 0x100, separate from the Type bits, so one type and
			 * several modes combine without collision; e.g. DIGIT with MONEY gives 0x0011.
			 */
			public final int id;
			Mode(int id) { this.id = id;
			}
		}

		public String label;
		/**
		 * Packed Type and Mode ids, sent as TILL_TERM_FIELD_FLAGS.
		 */
		public int flags;
		public short minSize;
		public short maxSize;
		public String value;	// Initial value (in), output (out)

		public DialogField(String label, int flags, short minSize, short maxSize, String value) {
			this.label = label;
			this.flags = flags;
			this.minSize = minSize;
			this.maxSize = maxSize;
			this.value = value;
		}

		/**
		 * Starts from flags 0 and ORs in every type and mode id; TEXT and NORMAL are 0 and add
		 * nothing.
		 */
		public DialogField(String label, EnumSet<Type> types, EnumSet<Mode> modes, short minSize, short maxSize, String value) {
			this(label, 0, minSize, maxSize, value);
			for (Type t : types)
				this.flags |= t.id;
			for (Mode m : modes)
				this.flags |= m.id;
		}
	}


	// Returns the dialog result code; on success the field values are updated from the ECR's response.
	// The *label* field is optional and may be specified as null, which means no text.
	// The lengths are optional and can be zero.
	public int requestFormInput(FormDialog type, EnumSet<DialogButton> buttons, int tmo, int activeField, DialogField[] fields, String... params) throws IOException {
		// Same header as requestConfirmation plus the index of the field that should start with
		// focus.
		List<TLV> t = new ArrayList<>();
		t.add(new TLV(TLV.Tag.TILL_SERVICE_ID, id));
		t.add(new TLV(TLV.Tag.TILL_TERM_DIALOG_KEY, type.id));
		t.add(new TLV(TLV.Tag.TILL_TERM_DIALOG_TIMEOUT, tmo));
		t.add(new TLV(TLV.Tag.TILL_TERM_DIALOG_ACTIVE, activeField));

		// OK is sent under the ENTER tag and any other button under the CANCEL tag; a null set
		// means no buttons.
		for (DialogButton e : buttons != null ? buttons : EnumSet.<DialogButton>noneOf(DialogButton.class))
			if (e == DialogButton.OK)
				t.add(new TLV(TLV.Tag.TILL_TERM_DIALOG_ENTER, e.id));
			else
				t.add(new TLV(TLV.Tag.TILL_TERM_DIALOG_CANCEL, e.id));

		// Each field becomes a nested TLV; size packs minSize into the high 16 bits and maxSize
		// into the low 16, e.g. min 4 and max 8 gives 0x00040008 (262152); a null value or label
		// is passed as a null child instead of a TLV.
		for (DialogField f : fields)
			t.add(new TLV(TLV.Tag.TILL_TERM_DIALOG_FIELD, new TLV[] {
				new TLV(TLV.Tag.TILL_TERM_FIELD_FLAGS, f.flags),
				new TLV(TLV.Tag.TILL_TERM_FIELD_SIZE, (f.minSize << 16) | f.maxSize),
				(f.value != null ? new TLV(TLV.Tag.TILL_TERM_FIELD_VALUE, f.value) : null),
				(f.label != null ? new TLV(TLV.Tag.TILL_TERM_FIELD_LABEL, f.label) : null),
			}));

		for (String p : params)
			t.add(new TLV(TLV.Tag.TILL_TERM_DIALOG_PARAM, p));

		// As with requestConfirmation, the command waits 5000 ms beyond the dialog's own timeout.
		TLV res = executeCommand(new TLV(TLV.Tag.TILL_TERM_DIALOG, t), tmo + 5000);

		// Field values are copied back only when the ECR answered with an ACK; otherwise the
		// fields keep what the caller put in.
		if (res.tag() == TLV.Tag.TILL_ACK) {
			// Single-element array so the lambda can advance the index; returned fields are
			// matched to the array purely by the order visit reaches them, and a returned field
			// without a value sets the entry to "".
			int[] ix = { 0 };
			res.visit((r) -> {
				if (r.tag() == TLV.Tag.TILL_TERM_DIALOG_FIELD) {
					fields[ix[0]++].value = r.getString(TLV.Tag.TILL_TERM_FIELD_VALUE, "");
				}
			});
		}
		// Even an ACK must carry a nonzero result code, otherwise CommandException is thrown after
		// the values have already been copied.
		return getDialogRC(res);
	}

	/**
	 * The receipt keeps a reference to this service and sends through it when send is called.
	 */
	public Receipt createReceipt(Receipt.TransactionType txType, boolean merchantCopy, boolean customerCopy) {
		return new Receipt(this, txType, merchantCopy, customerCopy);
	}

	/**
	 * Collects receipt properties as TLVs keyed by tag through chained setters, then send checks
	 * that the required tags for the transaction type are present and sends them all in one
	 * TILL_CARD_RECEIPT command.
	 */
	public static class Receipt {
		public enum TransactionType {
			LOGON, CLOSE_BATCH, PURCHASE, PURCHASE_REVERSAL, REFUND, REFUND_REVERSAL
		}

		/**
		 * Required for every transaction type; send adds the receipt or close-batch set on top
		 * depending on the type.
		 */
		private static Set<TLV.Tag> requiredTags = EnumSet.of(
				TLV.Tag.TILL_CARD_TRANSACTION_TYPE, TLV.Tag.TILL_CARD_TRANSACTION_ID,
				TLV.Tag.TILL_CARD_TRANSACTION_DATE, TLV.Tag.TILL_CARD_BATCH_ID,
				TLV.Tag.TILL_CARD_MERCHANT_COPY, TLV.Tag.TILL_CARD_CUSTOMER_COPY,
				TLV.Tag.TILL_CARD_BANK_AGENT_NAME, TLV.Tag.TILL_CARD_ACQUIRERS_REF_NO, TLV.Tag.TILL_CARD_TERMINAL_ID,
				TLV.Tag.TILL_CARD_CONTACT_SUPPORT);

		/**
		 * Additionally required for purchases, refunds and their reversals.
		 */
		private static Set<TLV.Tag> requiredReceiptTags = EnumSet.of(TLV.Tag.TILL_CARD_RECEIPT_STATUS,
				TLV.Tag.TILL_CARD_RECEIPT_ENTRY_MODE, TLV.Tag.TILL_CARD_RECEIPT_VERIFICATION_METHOD,
				TLV.Tag.TILL_CARD_RECEIPT_CARD_HOLDER_SIGNATURE, TLV.Tag.TILL_CARD_RECEIPT_CASHIER_SIGNATURE);

		/**
		 * Additionally required for CLOSE_BATCH receipts; LOGON needs only the common set.
		 */
		private static Set<TLV.Tag> requiredCloseBatchTags = EnumSet.of(TLV.Tag.TILL_CARD_RECEIPT_STATUS,
				TLV.Tag.TILL_CARD_CB_START_DATE, TLV.Tag.TILL_CARD_CB_END_DATE);

		/**
		 * SimpleDateFormat is not thread-safe, so each thread gets its own instance, fixed to UTC
		 * with millisecond precision and a literal Z suffix.
		 */
		private static final ThreadLocal<SimpleDateFormat> isoDateFormat = new ThreadLocal<SimpleDateFormat>() {
			@Override
			protected SimpleDateFormat initialValue() {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				return f;
			}
		};
		/**
		 * LinkedHashMap keeps the order tags were first added, which is the order they are sent
		 * in; setting a tag again replaces its value but keeps its position.
		 */
		private Map<TLV.Tag, TLV> props = new LinkedHashMap<>();
		private TerminalService terminalService;
		private TransactionType transactionType;

		public enum VerificationMethod {
			NONE, SIGNATURE, ONLINE_PIN, OFFLINE_PIN, OFFLINE_PIN_AND_SIGNATURE, CVM_NOT_REQUIRED, CVM_NOT_PERFORMED, CVM_FAILED
		}

		public enum CardAccount {
			DEBIT, CREDIT
		}

		public enum Status {
			APPROVED_ONLINE, APPROVED_OFFLINE, FAILED, CANCELLED, TECHNICAL_ERROR, LOCALLY_DENIED, ISSUER_DENIED,
			ISSUER_UNAVAILABLE, ONLINE_REQUIRED, SIGNATURE_REQUIRED, UPDATE_REQUIRED, CARD_BLOCKED, SNF_FULL,
			CASHBACK_FORBIDDEN, INVALID_MAC, NETWORK_ERROR, INVALID_CARD, MISMATCH
		}

		public enum EntryMode {
			CHIP, MAGSTRIPE, MANUAL, CONTACTLESS
		}

		/**
		 * Private so receipts are created only through createReceipt; the service id is stored
		 * first so it leads the sent list.
		 */
		private Receipt(TerminalService terminalService, TransactionType txType, boolean merchantCopy,
				boolean customerCopy) {
			this.terminalService = terminalService;
			this.transactionType = txType;

			add(TLV.Tag.TILL_SERVICE_ID, terminalService.id);
			add(TLV.Tag.TILL_CARD_TRANSACTION_TYPE, txType);
			add(TLV.Tag.TILL_CARD_MERCHANT_COPY, merchantCopy);
			add(TLV.Tag.TILL_CARD_CUSTOMER_COPY, customerCopy);

			// Defaults contact-support to false so this required tag is always present even if
			// contactSupport is never called.
			add(TLV.Tag.TILL_CARD_CONTACT_SUPPORT, false);

			// Set to known defaults (modified by setters, but required by server)
			add(TLV.Tag.TILL_CARD_RECEIPT_CARD_HOLDER_SIGNATURE, false);
			// Both signature flags default to false for the same reason: send requires them for
			// transaction receipts.
			add(TLV.Tag.TILL_CARD_RECEIPT_CASHIER_SIGNATURE, false);
		}

		@Override
		public String toString() {
			// Lists the stored TLVs in send order; it is also embedded in the exception message
			// when required tags are missing.
			return String.format("[Receipt: %s]", props.values());
		}

		public boolean has(TLV.Tag tag) {
			return props.containsKey(tag);

		}

		/**
		 * Returns the stored TLV's value, or null if the tag was never set; add(double) relies on
		 * this to read the currency exponent back as a Long.
		 */
		public Object get(TLV.Tag tag) {
			TLV t = props.get(tag);
			return t != null ? t.value() : null;
		}

		/**
		 * Stores raw bytes without any checking, for the signature image.
		 */
		private Receipt add(TLV.Tag tag, byte[] value) {
			props.put(tag, TLV.create(tag, value));
			return this;
		}

		/**
		 * A null value is ignored and leaves any previously set value untouched, so setters cannot
		 * clear a property.
		 */
		private Receipt add(TLV.Tag tag, String value) {
			if (value != null) {
				String format = null;

				// Poor man's value checking for the long tail
				switch (tag) {
				// Format checks apply only to these tags; currency code must be three uppercase
				// letters, and the hex fields must use uppercase digits, so "0a1b" is rejected for
				// TSI while "0A1B" passes.
				case TILL_CARD_RECEIPT_CURRENCY_CODE:
					format = "[A-Z]{3}";
					break;
				case TILL_CARD_RECEIPT_TVR:
					format = "[0-9A-F]{10}";
					break;
				case TILL_CARD_RECEIPT_TSI:
					format = "[0-9A-F]{4}";
					break;
				case TILL_CARD_RECEIPT_AID:
				case TILL_CARD_RECEIPT_AC:
					format = "[0-9A-F]{10,}";
					break;
				// The PAN is masked and then falls through to default with no format check, so an
				// unmasked PAN is never stored.
				case TILL_CARD_RECEIPT_PAN:
					value = maskPAN(value);
				default:
					// Do nothing
				}

				// A mismatch throws before the map changes, so the earlier value, if any, stays in
				// place.
				if (format != null && !value.matches(format))
					throw new IllegalArgumentException(
							String.format("Tag %s value '%s' does not match format '%s'", tag, value, format));

				props.put(tag, TLV.create(tag, value));
			}
			return this;
		}

		/**
		 * Enums are stored as their CodeUtils string form; a null enum is ignored like a null
		 * string.
		 */
		private Receipt add(TLV.Tag tag, Enum<?> value) {
			return add(tag, value == null ? null : CodeUtils.enumToString(value));
		}

		/**
		 * Dates go through the per-thread UTC formatter; a null date is ignored.
		 */
		private Receipt add(TLV.Tag tag, Date date) {
			return add(tag, date == null ? null : isoDateFormat.get().format(date));
		}

		/**
		 * Also reached from every int setter (batch id, PSN, kernel id, currency exponent), since
		 * Java widens int to long in preference to double.
		 */
		private Receipt add(TLV.Tag tag, long value) {
			props.put(tag, TLV.create(tag, value));
			return this;
		}

		/**
		 * Converts a major-unit amount to minor units with the receipt's own exponent, which is
		 * why the exponent and currency code must be set before any amount; otherwise
		 * IllegalStateException is thrown.
		 */
		private Receipt add(TLV.Tag tag, double value) {
			if (!props.containsKey(TLV.Tag.TILL_CARD_RECEIPT_CURRENCY_EXPONENT)
					|| !props.containsKey(TLV.Tag.TILL_CARD_RECEIPT_CURRENCY_CODE))
				throw new IllegalStateException("receiptCurrencyExponent and receiptCurrencyCode must be set on Receipt before any amount is set");

			// E.g. with exponent 2, an amount of 19.99 is stored as 1999.
			return add(tag, toLowestUnit(value, ((Long) get(TLV.Tag.TILL_CARD_RECEIPT_CURRENCY_EXPONENT)).intValue()));
		}

		/**
		 * Booleans are stored as 1 or 0 through the long overload; send later reads the
		 * cardholder-signature flag from the reply in the same encoding.
		 */
		private Receipt add(TLV.Tag tag, boolean value) {
			return add(tag, value ? 1L : 0L);
		}

		public Receipt transactionID(String id) {
			return add(TLV.Tag.TILL_CARD_TRANSACTION_ID, id);
		}

		public Receipt transactionDate(Date date) {
			return add(TLV.Tag.TILL_CARD_TRANSACTION_DATE, date);
		}

		public Receipt transactionResult(String receipt) {
			return add(TLV.Tag.TILL_CARD_TRANSACTION_RESULT, receipt);
		}

		public Receipt batchID(int batchID) {
			return add(TLV.Tag.TILL_CARD_BATCH_ID, batchID);
		}

		public Receipt requestID(String requestID) {
			return add(TLV.Tag.TILL_CARD_REQUEST_ID, requestID);
		}

		public Receipt transmissionID(String transmissionID) {
			return add(TLV.Tag.TILL_CARD_TRANSMISSION_ID, transmissionID);
		}

		public Receipt transactionReference(String transactionReference) {
			return add(TLV.Tag.TILL_CARD_TRANSACTION_REFERENCE, transactionReference);
		}

		public Receipt bankAgentName(String bankAgentName) {
			return add(TLV.Tag.TILL_CARD_BANK_AGENT_NAME, bankAgentName);
		}

		public Receipt acquirersRefNo(String acquirersRefNo) {
			return add(TLV.Tag.TILL_CARD_ACQUIRERS_REF_NO, acquirersRefNo);
		}

		public Receipt terminalID(String terminalID) {
			return add(TLV.Tag.TILL_CARD_TERMINAL_ID, terminalID);
		}

		public Receipt merchantID(String merchantID) {
			return add(TLV.Tag.TILL_CARD_MERCHANT_ID, merchantID);
		}

		public Receipt contactSupport(boolean contactSupport) {
			return add(TLV.Tag.TILL_CARD_CONTACT_SUPPORT, contactSupport);
		}

		public Receipt status(Status status) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_STATUS, status);
		}

		public Receipt statusCode(String statusCode) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_STATUS_CODE, statusCode);
		}

		public Receipt statusMessage(String statusMessage) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_STATUS_MESSAGE, statusMessage);
		}

		public Receipt receiptLines(String receiptLines) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_LINES, receiptLines);
		}

		/**
		 * Set this and currencyCode before any amount setter, or the amount setters throw.
		 */
		public Receipt currencyExponent(int currencyExponent) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_CURRENCY_EXPONENT, currencyExponent);
		}

		/**
		 * Must be three uppercase letters, e.g. "SEK"; anything else throws
		 * IllegalArgumentException.
		 */
		public Receipt currencyCode(String currencyCode) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_CURRENCY_CODE, currencyCode);
		}

		/**
		 * Requires currencyExponent and currencyCode to be set first; the value is converted to
		 * minor units before storing.
		 */
		public Receipt txAmount(double amount) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_TX_AMOUNT, amount);
		}

		public Receipt cbAmount(double cbAmount) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_CB_AMOUNT, cbAmount);
		}

		public Receipt vatAmount(double vatAmount) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_VAT_AMOUNT, vatAmount);
		}

		public Receipt extraAmount(double amount) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_EXTRA_AMOUNT, amount);
		}

		/**
		 * Stored masked: the first six and last four digits stay, and the rest become asterisks.
		 */
		public Receipt pan(String pan) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_PAN, pan);
		}

		public Receipt psn(int psn) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_PSN, psn);
		}

		public Receipt cardCNA(String cardCNA) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_CARD_CNA, cardCNA);
		}

		public Receipt cardHolder(String cardHolder) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_CARD_HOLDER, cardHolder);
		}

		public Receipt cardApp(String cardApp) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_CARD_APP, cardApp);
		}

		public Receipt cardAccount(CardAccount cardAccount) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_CARD_ACCOUNT, cardAccount);
		}

		public Receipt paymentCode(String paymentCode) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_PAYMENT_CODE, paymentCode);
		}

		public Receipt entryMode(EntryMode entryMode) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_ENTRY_MODE, entryMode);
		}

		public Receipt verificationMethod(VerificationMethod verificationMethod) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_VERIFICATION_METHOD, verificationMethod);
		}

		public Receipt authSummary(String authSummary) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_AUTH_SUMMARY, authSummary);
		}

		public Receipt authChannel(String authChannel) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_AUTH_CHANNEL, authChannel);
		}

		public Receipt authResponder(String authResponder) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_AUTH_RESPONDER, authResponder);
		}

		public Receipt authResponseCode(String authResponseCode) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_AUTH_RESPONSE_CODE, authResponseCode);
		}

		public Receipt authApprovalCode(String authApprovalCode) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_AUTH_APPROVAL_CODE, authApprovalCode);
		}

		public Receipt financialInstitution(String financialInstitution) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_FINANCIAL_INSTITUTION, financialInstitution);
		}

		/**
		 * Must be at least ten uppercase hex digits.
		 */
		public Receipt aid(String aid) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_AID, aid);
		}

		/**
		 * Must be exactly ten uppercase hex digits.
		 */
		public Receipt tvr(String tvr) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_TVR, tvr);
		}

		/**
		 * Must be exactly four uppercase hex digits.
		 */
		public Receipt tsi(String tsi) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_TSI, tsi);
		}

		/**
		 * Must be at least ten uppercase hex digits, like the AID.
		 */
		public Receipt ac(String ac) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_AC, ac);
		}

		public Receipt ksn(String ksn) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_KSN, ksn);
		}

		public Receipt cardHolderID(String cardHolderID) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_CARD_HOLDER_ID, cardHolderID);
		}

		/**
		 * Overrides the false default set in the constructor.
		 */
		public Receipt cardHolderSignature(boolean cardHolderSignature) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_CARD_HOLDER_SIGNATURE, cardHolderSignature);
		}

		public Receipt cashierSignature(boolean cashierSignature) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_CASHIER_SIGNATURE, cashierSignature);
		}

		public Receipt contactlessKernelID(int id) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_CONTACTLESS_KERNEL_ID, id);
		}

		/**
		 * Stored as raw bytes with no format check.
		 */
		public Receipt signatureImage(byte[] signatureImage) {
			return add(TLV.Tag.TILL_CARD_RECEIPT_CARD_HOLDER_SIGNATURE_IMG, signatureImage);
		}

		/**
		 * Both dates are required for CLOSE_BATCH receipts; a null argument leaves its tag unset,
		 * so send would then report it as missing.
		 */
		public Receipt closeBatchRange(Date cbStartDate, Date cbEndDate) {
			add(TLV.Tag.TILL_CARD_CB_START_DATE, cbStartDate);
			add(TLV.Tag.TILL_CARD_CB_END_DATE, cbEndDate);
			return this;
		}

		/**
		 * Totals for one close-batch summary line; amounts are in major units and are converted
		 * when added to a receipt.
		 */
		public static class CloseBatchSummary {
			public Integer txCount = 0;
			public Double txAmount = 0d;
			public Integer cbCount = 0;
			public Double cbAmount = 0d;
			public Integer vatCount = 0;
			public Double vatAmount = 0d;
			public Integer extraCount = 0;
			public Double extraAmount = 0d;
		}

		/**
		 * Adds the overall totals entry, with no group name.
		 */
		public Receipt closeBatchTotals(Receipt.TransactionType type, CloseBatchSummary summary, int exponent) {
			return addCloseBatchData(type, summary, "totals", null, exponent);
		}

		/**
		 * Adds a named group entry; the group name is sent alongside the totals.
		 */
		public Receipt closeBatchGroup(Receipt.TransactionType type, CloseBatchSummary summary, String group, int exponent) {
			return addCloseBatchData(type, summary, "group", group, exponent);
		}

		/**
		 * Adds the acquirer totals entry, with no group name.
		 */
		public Receipt closeBatchAcquirerTotals(Receipt.TransactionType type, CloseBatchSummary summary, int exponent) {
			return addCloseBatchData(type, summary, "acquirer-totals", null, exponent);
		}

		/**
		 * Each call appends one TILL_CARD_CB_SUMMARY entry to a list kept under
		 * TILL_CARD_CB_SUMMARIES, so repeated calls accumulate rather than replace. Amounts use
		 * the exponent passed in, not the receipt's currency exponent, and need no currency set
		 * first.
		 */
		private Receipt addCloseBatchData(Receipt.TransactionType type, CloseBatchSummary summary, String dataType, String dataGroupName, int currencyExponent) {
			List<TLV> cbData = new ArrayList<>();

			cbData.add(new TLV(TLV.Tag.TILL_TERM_TX_TYPE, CodeUtils.enumToString(type)));
			cbData.add(new TLV(TLV.Tag.TILL_CARD_CB_SUMMARY_TYPE, dataType));

			if (dataGroupName != null)
				cbData.add(new TLV(TLV.Tag.TILL_CARD_CB_SUMMARY_GROUP_NAME, dataGroupName));

			// Counts are sent as ints and amounts in minor units, e.g. txAmount 250.5 with
			// exponent 2 becomes 25050.
			cbData.add(new TLV(TLV.Tag.TILL_CARD_RECEIPT_TX_COUNT, summary.txCount.intValue()));
			cbData.add(new TLV(TLV.Tag.TILL_CARD_RECEIPT_TX_AMOUNT, toLowestUnit(summary.txAmount, currencyExponent)));
			cbData.add(new TLV(TLV.Tag.TILL_CARD_RECEIPT_CB_COUNT, summary.cbCount.intValue()));
			cbData.add(new TLV(TLV.Tag.TILL_CARD_RECEIPT_CB_AMOUNT, toLowestUnit(summary.cbAmount, currencyExponent)));

			cbData.add(new TLV(TLV.Tag.TILL_CARD_RECEIPT_VAT_COUNT, summary.vatCount.intValue()));
			cbData.add(new TLV(TLV.Tag.TILL_CARD_RECEIPT_VAT_AMOUNT, toLowestUnit(summary.vatAmount, currencyExponent)));

			cbData.add(new TLV(TLV.Tag.TILL_CARD_RECEIPT_EXTRA_COUNT, summary.extraCount.intValue()));
			cbData.add(new TLV(TLV.Tag.TILL_CARD_RECEIPT_EXTRA_AMOUNT, toLowestUnit(summary.extraAmount, currencyExponent)));

			// Initialize list, if needed
			TLV list = props.get(TLV.Tag.TILL_CARD_CB_SUMMARIES);
			// The list entry is created on the first summary and then reused, keeping the position
			// of that first summary in the send order.
			if (list == null) {
				list = new TLV(TLV.Tag.TILL_CARD_CB_SUMMARIES, new ArrayList<TLV>());
				props.put(TLV.Tag.TILL_CARD_CB_SUMMARIES, list);
			}

			// Add TLV to list
			list.listValue().add(new TLV(TLV.Tag.TILL_CARD_CB_SUMMARY, cbData));
			return this;
		}

		public Receipt send(int tmo) throws AbstractCommandHandler.CommandException, IOException {
			// Add required tags for shared and specific transaction types
			Set<TLV.Tag> reqTags = new TreeSet<>(requiredTags);
			// Only CLOSE_BATCH and the purchase and refund types add extra requirements; LOGON
			// falls into default and needs only the common tags.
			switch (transactionType) {
			case CLOSE_BATCH:
				reqTags.addAll(requiredCloseBatchTags);
				break;
			case PURCHASE:
			case PURCHASE_REVERSAL:
			case REFUND:
			case REFUND_REVERSAL:
				reqTags.addAll(requiredReceiptTags);
				break;
			default:
				// Nothing to add
				break;
			}
			// Remove present values
			reqTags.removeAll(props.keySet());
			// Any required tag still missing after removing the ones present aborts the send with
			// IllegalStateException naming them, before anything is sent.
			if (!reqTags.isEmpty())
				throw new IllegalStateException("The properties " + reqTags + " are missing from " + this);

			// Sends every stored TLV, in insertion order, as children of one TILL_CARD_RECEIPT
			// command.
			TLV res = terminalService.executeCommand(new TLV(TLV.Tag.TILL_CARD_RECEIPT, new ArrayList<>(props.values())), tmo);
			// Any reply other than ACK is a failure; which exception is thrown depends on the
			// signature flag in the reply.
			if (res.tag() != TLV.Tag.TILL_ACK) {
				// Only an explicit cardholder-signature flag of 0 in the reply means the
				// cardholder did not sign; if the flag is missing it defaults to 1 and a general
				// error is raised instead.
				if (res.getNum(TLV.Tag.TILL_CARD_RECEIPT_CARD_HOLDER_SIGNATURE, 1L) == 0L)
					throw new AbstractCommandHandler.CommandException(TerminalCommandError.SIGNATURE_NOT_OBTAINED,
							res.getString(TLV.Tag.TILL_ERROR_MESSAGE, "Cardholder did not sign receipt"));
				else
					throw new AbstractCommandHandler.CommandException(AbstractCommandHandler.CommandError.GENERAL_ERROR,
							res.getString(TLV.Tag.TILL_ERROR_MESSAGE, "ECR failed to handle receipt"));
			}
			return this;
		}
	}

	/**
	 * Masks a card number for display; pan must not be null.
	 */
	public static String maskPAN(String pan) {
		StringBuilder b = new StringBuilder();
		// All whitespace is removed first, so spaced and unspaced input give the same result.
		char[] cs = pan.replaceAll("\\s+", "").trim().toCharArray();
		for (int i = 0; i < cs.length; i++) {
			// The first six and last four characters stay visible, so a number of ten characters
			// or fewer is not masked at all; e.g. "4111 1111 1111 1111" becomes "4111 11** ****
			// 1111".
			char c = (i < 6 || i >= cs.length - 4) ? cs[i] : '*';
			// A space goes before every fourth character after the first, grouping the output in
			// fours regardless of the input's own spacing.
			if (i > 0 && i % 4 == 0) {
				b.append(' ');
			}
			b.append(c);
		}
		return b.toString();
	}

	// ---------------------------------------------------------------------------------------------------------------------------
	//
	//                 Notify ECR about stuff happening on the PCG, typically related to card operations
	//
	// ---------------------------------------------------------------------------------------------------------------------------


	public void reportNetConnect(String method, String host, boolean reconnect) throws IOException {
		// reconnect only changes the state name; the host travels as the event parameter.
		reportNetState(method, reconnect ? "reconnect" : "connect", host);
	}


	public void reportNetSend(String method) throws IOException {
		reportNetState(method, "send", null);
	}

	public void reportNetReceive(String method) throws IOException {
		reportNetState(method, "receive", null);
	}

	public void reportNetSuccess(String method) throws IOException {
		reportNetState(method, "success", null);
	}

	public void reportNetFailure(String method, int ex) throws IOException {
		// Only the low 16 bits of the code are kept and shown as four uppercase hex digits, e.g. 5
		// gives "0005" and -1 gives "FFFF".
		reportNetState(method, "failure", String.format(Locale.ROOT, "%04X", ex & 0xFFFF));
	}

	/**
	 * Builds a "net" event; the parameter TLV is left out (passed as null) when no parameter is
	 * given.
	 */
	private void reportNetState(String method, String state, String param) throws IOException {
		reportEvent("net", new TLV(TLV.Tag.TILL_TERM_NET_MODULE, method),
				new TLV(TLV.Tag.TILL_TERM_NET_STATE, state),
				param != null ? new TLV(TLV.Tag.TILL_TERM_NET_PARAM, param) : null);
	}


	/**
	 * Common path for all events: the header of service id, event type and may-cancel flag comes
	 * first, then the caller's TLVs, any null ones included.
	 */
	private void reportEvent(String type, TLV... tlvs) throws IOException {
		List<TLV> t = new ArrayList<>();
		t.add(new TLV(TLV.Tag.TILL_SERVICE_ID, id));
		t.add(new TLV(TLV.Tag.TILL_TERM_EVENT_TYPE, type));
		// The flag is read at send time, so each event reflects the current
		// ecrMayCancelTerminalTransaction setting.
		t.add(new TLV(TLV.Tag.TILL_TERM_MAY_CANCEL, ecrMayCancelTx ? 1L : 0L));
		for (TLV e : tlvs)
			t.add(e);
		// While not activated the event is built but silently dropped; when activated it is sent
		// with a timeout of 0.
		if (isActivated())
			executeCommand(new TLV(TLV.Tag.TILL_TERM_EVENT, t), 0);
	}

	/**
	 * Minor units to major units, e.g. 1999 with exponent 2 gives 19.99.
	 */
	private static double fromLowestUnit(long amount, int currencyExponent) {
		return amount / Math.pow(10, currencyExponent);
	}

	/**
	 * Rounds rather than truncates because the product is often just below the integer, e.g. 19.99
	 * * 100 is 1998.9999999999998 in double arithmetic and rounds to 1999.
	 */
	private static long toLowestUnit(double amount, int currencyExponent) {
		return Math.round(amount * Math.pow(10D, currencyExponent));
	}

	@Override
	public TLV handleCommand(TLV cmd, int tmo) throws IOException {
		// Handles trigger and cancel here; any other command goes to the base service.
		logger.debug("handleCommand {}", cmd);
		if (cmd.tag() == TLV.Tag.TILL_TERM_TRIGGER) {
			// Transaction options
			TransactionOptions opt = new TransactionOptions();

			// The exponent is read before the loop because the amount cases below divide by it; it
			// defaults to 2 when missing.
			TLV exp = cmd.get(TLV.Tag.TILL_TERM_CURRENCY_EXPONENT);
			opt.currencyExponent = exp == null ? 2 : Long.valueOf(exp.numValue()).intValue();

			// Default currency, replaced if the command carries TILL_TERM_CURRENCY_CODE.
			opt.currencyCode = "SEK";

			// Tags may come in any order; unknown tags are skipped, and a repeated tag overwrites
			// the earlier value.
			for (TLV t: cmd.listValue()) {
				switch (t.tag()) {
				case TILL_TERM_TX_TYPE:
					opt.command = CodeUtils.stringToEnum(TransactionOptions.Command.class, t.stringValue());
					break;

				case TILL_TERM_SEND_RECEIPT:
					// Only a value of exactly 1 requests a receipt; any other number leaves
					// sendReceipt false.
					opt.sendReceipt = t.numValue() == 1;
					break;

				case TILL_TERM_CURRENCY_CODE:
					opt.currencyCode = t.stringValue();
					break;
				case TILL_TERM_TX_AMOUNT:
					// Incoming amounts are in minor units, e.g. 12345 with exponent 2 becomes
					// 123.45.
					opt.txAmount = fromLowestUnit(t.numValue(), opt.currencyExponent);
					break;
				case TILL_TERM_CB_AMOUNT:
					opt.cbAmount = fromLowestUnit(t.numValue(), opt.currencyExponent);
					break;
				case TILL_TERM_VAT_AMOUNT:
					opt.vatAmount = fromLowestUnit(t.numValue(), opt.currencyExponent);
					break;
				case TILL_TERM_EXTRA_AMOUNT:
					opt.extraAmount = fromLowestUnit(t.numValue(), opt.currencyExponent);
					break;
				case TILL_TERM_ORIG_REF:
					opt.origTxRef = t.stringValue();
					break;
				case TILL_TERM_REQUEST_ID:
					opt.requestID = t.stringValue();
					break;
				default:
					// Ignore this one
					break;
				}
			}

			// Validate incoming transaction request
			if (opt.command == null)
				throw new IllegalArgumentException("No transaction type");

			// Negativity is checked on the raw values before extra is folded in; afterwards, e.g.,
			// tx 100.00 with extra 5.00 reaches the subclass as txAmount 105.00 while extraAmount
			// stays 5.00.
			if (opt.txAmount < 0 || opt.cbAmount < 0 || opt.vatAmount < 0 || opt.extraAmount < 0)
				throw new IllegalArgumentException("Negative amounts not allowed");

			// Activation is checked only after parsing and validation, so a malformed trigger gets
			// IllegalArgumentException even while inactive.
			if (!isActivated())
				throw new IllegalStateException("Cannot trigger terminal unless it has first been activated");

			// The extra amount is included in the transaction amount
			opt.txAmount += opt.extraAmount;

			// Trigger on a subclass
			triggerTerminalTransaction(opt);

			// The ACK only confirms that the transaction was handed to the subclass; its progress
			// and result come later as events.
			return new TLV(TLV.Tag.TILL_ACK);

		} else if (cmd.tag() == TLV.Tag.TILL_TERM_CANCEL) {
			// Cancel is forwarded whether or not the service is activated, and the ECR gets an ACK
			// unless the subclass throws.
			cancelTerminalTransaction();
			return new TLV(TLV.Tag.TILL_ACK);
		}

		return super.handleCommand(cmd, tmo);
	}


	@Override
	protected TLV setProp(TLV prop) throws IOException {
		if (prop.tag() == TLV.Tag.TILL_TERM_ACTIVATED) {
			// Any nonzero value activates; the reply carries the resulting state as 1 or 0, read
			// back through isActivated.
			return new TLV(prop.tag(), setActivated(prop.numValue() != 0 ? true : false) ? 1L : 0L);
		}
		return super.setProp(prop);
	}

	@Override
	protected TLV getProp(TLV.Tag tag) throws IOException {
		if (tag == TLV.Tag.TILL_TERM_ACTIVATED) {
			// Reports the current activation state as 1 or 0.
			return new TLV(tag, isActivated() ? 1L : 0L);
		}
		return super.getProp(tag);
	}

	/**
	 * Returns isActivated() rather than the argument, so an override of isActivated decides what
	 * callers and the ECR see.
	 */
	protected boolean setActivated(boolean activate) {
		this.activated = activate;
		return isActivated();
	}

	/**
	 * Read by reportEvent before each event and by handleCommand before a trigger is accepted.
	 */
	protected boolean isActivated() {
		return this.activated;
	}

}
