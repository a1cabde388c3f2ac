package com.solralio.commerce.payment;

import com.solralio.commerce.Util;
import com.solralio.commerce.entities.Transaction;

/**
 * Provides device information.
 */
@Deprecated
public class DeviceInformationReceivedEvent extends TransactionEvent {
    /** Type of event */
	public static final String TYPE = "DEVICE_INFORMATION_RECEIVED_EVENT";

	/**
	 * Every accessor below reads through this field; a null value makes each getter except
	 * getUserName and getDeviceModel throw NullPointerException.
	 */
	private com.solralio.payment_sdk.DeviceInformationReceivedEvent mPsdkComponent;

	/**
	 * Leaves the embedded event null, so getters fail until a subclass sets one.
	 */
	protected DeviceInformationReceivedEvent() {}
	
	/**
     * @param payload the event whose embedded event is shared
     */
	public DeviceInformationReceivedEvent(DeviceInformationReceivedEvent payload) {
		// Shares the same embedded event rather than copying it, so both wrappers see one
		// underlying object.
		setPsdkComp(payload.getPsdkComp());
	}
	
	public DeviceInformationReceivedEvent(
            com.solralio.payment_sdk.DeviceInformationReceivedEvent mPsdkComponent) {
		setPsdkComp(mPsdkComponent);
	}
	
	private void setPsdkComp(
			com.solralio.payment_sdk.DeviceInformationReceivedEvent mPsdkComponent) {
		this.mPsdkComponent = mPsdkComponent;
	}
	
	private com.solralio.payment_sdk.DeviceInformationReceivedEvent getPsdkComp() {
		return this.mPsdkComponent;
	}
	
	public String getAcquirerMerchantId() {
		return getPsdkComp().getAcquirerMerchantId();
	}
	
	public String getAcquirerTerminalId() {
		return getPsdkComp().getAcquirerTerminalId();
	}
	
	public String getLogicalDeviceId() {
		return getPsdkComp().getLogicalDeviceId();
	}
	
	public String getHardwareDeviceId() {
		return getPsdkComp().getHardwareDeviceId();
	}
	
	public String getPaymentApplicationName() {
		return getPsdkComp().getPaymentApplicationName();
	}
	
	public String getPaymentApplicationVersion() {
		return getPsdkComp().getPaymentApplicationVersion();
	}
	
	public String getState() {
		// Returns the enum constant's name, or null when the embedded event has no state, so
		// callers must handle null.
		return getPsdkComp().getState() != null ? getPsdkComp().getState().name() : null;
	}
	
	public int getDebugMode() {
		return getPsdkComp().getDebugMode();
	}

	/**
	* Always returns an empty user name
	* @return String
	*/
	public String getUserName() {
		// Fixed value, not read from the embedded event.
		return "";
	}

	/**
	* Always returns an empty device model
	* @return String 
	*/
	public String getDeviceModel() {
		// Fixed value, not read from the embedded event.
		return "";
	}

	/**
     * A unique token associated with this payment transaction.
     *
     * @return A unique token associated with this transaction
     */
	@Override
	public String getSessionId() {
		return getPsdkComp().getSessionId();
	}

	/**
	* Gets the status of the transaction
	* @return integer to describe the status of this transaction
	*/
	@Override
	public int getStatus() {
		return getPsdkComp().getStatus();
	}

	/**
	* Gets any text associated with this transaction
	* @return String message to describe the status of this transaction
	*/
	@Override
	public String getMessage() {
		return getPsdkComp().getMessage();
	}
	
	/**
	* Gets the event identifier for this transaction
	* @return String eventId associated with this transaction
	*/
	@Override
	public String getEventId() {
		return getPsdkComp().getEventId();
	}

	/**
	* Gets the invoice identifier associated with this transaction
	* @return String optional invoiceId(or null) associated with this transaction
	*/
	@Override
	public String getInvoiceId() {
		return getPsdkComp().getInvoiceId();
	}

	/**
	* Gets the type of the event
	* @return String type associated with this transaction
	*/
	@Override
	public String getType() {
		return getPsdkComp().getType();
	}

	@Override
	public Transaction getTransaction() {
		com.solralio.payment_sdk.Transaction psdkTxn = getPsdkComp().getTransaction();
		// The factory builds a new wrapper only when Util decides one is needed; the lambda
		// captures psdkTxn, which is why it is held in a local first.
		return Util.getAsDeveloperSdk(psdkTxn, () -> new Transaction(psdkTxn));
	}
}
