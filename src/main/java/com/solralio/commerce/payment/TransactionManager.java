package com.solralio.commerce.payment;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Looper;

import com.solralio.commerce.CommerceListener;
import com.solralio.commerce.CommerceResponse;
import com.solralio.commerce.Util;
import com.solralio.commerce.entities.CardInformation;
import com.solralio.commerce.entities.Payment;
import com.solralio.commerce.entities.StoredValueCardInformation;
import com.solralio.commerce.entities.Transaction;
import com.solralio.commerce.payment.reports.ReportManager;
import com.solralio.payment_sdk.DeliveryMethod;
import com.solralio.payment_sdk.PaymentSdk;
import com.solralio.payment_sdk.PresentationMethod;
import com.solralio.payment_sdk.PsdkStatusListener;
import com.solralio.payment_sdk.ReceiptType;
import com.solralio.payment_sdk.Status;
import com.solralio.payment_sdk.TransactionManagerState;
import com.solralio.platform.LogLevel;
import com.solralio.platform.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The commerce <code>TransactionManager</code>:
 * <ul>
 * <li>Provides entry point to the SDK</li>
 * <li>Handles login and out</li>
 * <li>Facilitates payment transaction requests</li>
 * <li>Manages events to the commerce listeners</li>
 * <li>Maintains the current transaction session context</li>
 * </ul>
 * <p>
 * <strong>
 * TransactionManager wraps the transaction manager of a {@link com.solralio.payment_sdk.PaymentSdk}.
 * </strong>
 * </p>
 * <p>
 * To acquire an instance of TransactionManager, call
 * {@link TransactionManager#getTransactionManager(Context, ServiceConnection, Map)} with a valid Context reference. The
 * session can be resumed by using {@link #resumeSession(CommerceListener, String)}.
 * Transactions are sent directly using the method call {@link #startPayment(Payment)} with listener events for status
 * updates.
 *
 * @see Payment
 * @see CommerceListener
 */
@Deprecated
public class TransactionManager {

   /**
    * Key to be used to set/retrieve the debug mode parameter.
    */
   public static final String DEBUG_MODE_KEY = "DEBUG_MODE_KEY";


   /**
    * Key for the supported CP triggers.
    */
   public static final String DEVICE_SUPPORTED_CP_TRIGGERS_KEY = "DEVICE_SUPPORTED_CP_TRIGGERS_KEY";

   /**
    * Key to be used to set/retrieve the training mode.
    */
   public static final String DEVICE_TRAINING_MODE_KEY = "DEVICE_TRAINING_MODE_KEY";
   /**
    * The name of the application.
    */
   public static final String DEVICE_APPLICATION_NAME_KEY = "DEVICE_APPLICATION_NAME_KEY";
   /**
    * The application's version string.
    */
   public static final String DEVICE_APPLICATION_VERSION_KEY = "DEVICE_APPLICATION_VERSION_KEY";
   /**
    * The application's manufacturer ID.
    */
   public static final String DEVICE_APPLICATION_MANUFACTURER_ID_KEY = "DEVICE_APPLICATION_MANUFACTURER_ID_KEY";
   /**
    * The application's solution certification code.
    */
   public static final String DEVICE_APPLICATION_CERTIFICATION_CODE_KEY = "DEVICE_APPLICATION_CERTIFICATION_CODE_KEY";
   public static final String DEVICE_PROTOCOL_KEY = "DEVICE_PROTOCOL_KEY";
   /**
    * The EPAS device protocol.
    */
   public static final String DEVICE_PROTOCOL_EPAS = "EPAS";
   /**
    * The LOCAL device protocol.
    */
   public static final String DEVICE_PROTOCOL_LOCAL = "LOCAL";
   /**
    * The SCI device protocol.
    */
   public static final String DEVICE_PROTOCOL_SCI = "SCI";
   /**
    * The NEXO device protocol.
    */
   public static final String DEVICE_PROTOCOL_NEXO = "NEXO";
   /**
    * The address of the device.
    */
   public static final String DEVICE_IP_ADDRESS_KEY = "DEVICE_ADDRESS_KEY";
   /**
    * The debug delay in milliseconds.
    */
   public static final String DEBUG_DELAY_IN_MS_KEY = "DEBUG_DELAY_IN_MS_KEY";
   /**
    * The event types that fail in debug mode.
    */
   public static final String DEBUG_FAIL_EVENT_TYPES_KEY = "DEBUG_FAIL_EVENT_TYPES_KEY";
   /**
    * Used to set the TCP/IP port number.
    */
   public static final String DEVICE_PORT_KEY = "DEVICE_PORT_KEY";

   public static final String LOGIN_CAPABILITY = "LOGIN_CAPABILITY";




   /**
    * The state is unknown.
    */
   public static final String STATE_UNKNOWN = com.solralio.payment_sdk.TransactionManagerState.UNKNOWN.name();
   /**
    * The session is not yet logged in.
    */
   public static final String STATE_NOT_LOGGED_IN = com.solralio.payment_sdk.TransactionManagerState.NOT_LOGGED_IN
            .name();
   /**
    * A payment session is in the process of logging in.
    */
   public static final String STATE_LOGGING_IN = com.solralio.payment_sdk.TransactionManagerState.LOGGING_IN.name();
   /**
    * The session is logged in, with no open transaction session.
    */
   public static final String STATE_LOGGED_IN = com.solralio.payment_sdk.TransactionManagerState.LOGGED_IN.name();
   /**
    * A payment session is closed.
    */
   public static final String STATE_SESSION_CLOSED = com.solralio.payment_sdk.TransactionManagerState.SESSION_CLOSED
            .name();
   /**
    * A payment session is in the process of opening.
    */
   public static final String STATE_SESSION_OPENING = com.solralio.payment_sdk.TransactionManagerState.SESSION_OPENING
            .name();
   /**
    * A payment session is open, but no payment processing is underway.
    */
   public static final String STATE_SESSION_OPEN = com.solralio.payment_sdk.TransactionManagerState.SESSION_OPEN.name();
   /**
    * A payment session is open, and a payment processing operation is underway.
    */
   public static final String STATE_PAYMENT_PROCESSING = com.solralio.payment_sdk.TransactionManagerState.PAYMENT_PROCESSING
            .name();
   /**
    * Describes input types.
    */
   public static final String INPUT_TYPE_SIGNATURE = com.solralio.payment_sdk.InputType.SIGNATURE.name();
   public static final String INPUT_TYPE_EMAIL = com.solralio.payment_sdk.InputType.EMAIL.name();
   public static final String INPUT_TYPE_NUMBER = com.solralio.payment_sdk.InputType.NUMBER.name();
   public static final String INPUT_TYPE_DECIMAL = com.solralio.payment_sdk.InputType.DECIMAL.name();
   public static final String INPUT_TYPE_TEXT = com.solralio.payment_sdk.InputType.TEXT.name();
   public static final String INPUT_TYPE_PASSWORD = com.solralio.payment_sdk.InputType.PASSWORD.name();
   public static final String INPUT_TYPE_CONFIRMATION = com.solralio.payment_sdk.InputType.CONFIRMATION.name();
   public static final String INPUT_TYPE_MANAGER_APPROVAL = com.solralio.payment_sdk.InputType.MANAGER_APPROVAL.name();
   public static final String INPUT_TYPE_ANY_KEY = com.solralio.payment_sdk.InputType.ANY_KEY.name();
   public static final String INPUT_TYPE_MENU_OPTIONS = com.solralio.payment_sdk.InputType.MENU_OPTIONS.name();
   /**
    * Describes content types.
    **/
   public static final String CONTENT_TYPE_HTML = com.solralio.payment_sdk.ContentType.HTML.name();
   public static final String CONTENT_TYPE_TEXT = com.solralio.payment_sdk.ContentType.TEXT.name();
   /**
    * The payment SDK instance shared by this process.
    */
   private static PaymentSdk mPsdk;
   /**
    * Used internally in initializing the payment SDK.
    */
   private static CountDownLatch mCountDownLatch;
   /**
    * The last status received during initialization.
    */
   private static Status mStatus;
   /**
    * Listener used to wait for the initialization status.
    */
   private static StatusListener mListener;
   private com.solralio.payment_sdk.TransactionManager mPsdkComponent;
   private Transaction mTransaction;

   public TransactionManager(TransactionManager transactionManager) {
      setPsdkComp(transactionManager.getPsdkComp());
   }

   public TransactionManager(com.solralio.payment_sdk.TransactionManager transactionManager) {
      setPsdkComp(transactionManager);
   }

   private void setPsdkComp(com.solralio.payment_sdk.TransactionManager transactionManager) {
      mPsdkComponent = transactionManager;
   }

   private com.solralio.payment_sdk.TransactionManager getPsdkComp() {
      return mPsdkComponent;
   }

   /**
    * Gets the transaction manager of this process. Only returns an instance once the payment SDK has been
    * initialized.
    *
    * @param context:
    *           A context object. needed for PaymentSdk's create method.
    * @return TransactionManager:
    * The transaction manager, or null if it is not initialized.
    * @see PaymentSdk#tearDown
    */
   public static TransactionManager getTransactionManager(Context context) {
      return getTransactionManager(context, null, null);
   }

   /**
    * Gets the transaction manager of this process. Only returns an instance once the payment SDK has been
    * initialized. The connection object's onServiceConnected() method is called when an initialization status is
    * received.
    *
    * @param context:
    *           A context object. needed for PaymentSdk's create method.
    * @param connection:
    *           An object with a method that is called when the TransactionManager signals it is initialized.
    * @return TransactionManager:
    * The transaction manager, or null if the status received from the
    * {@link StatusListener#handleEvent(Status)} was anything other than STATUS_INITIALIZED.
    * @see PaymentSdk#tearDown
    */
   public static TransactionManager getTransactionManager(Context context, ServiceConnection connection) {
      return getTransactionManager(context, connection, null);
   }

   /**
    * Gets the transaction manager of this process. The payment SDK is initialized on the first call with the given
    * parameters; later calls return an instance once it has been initialized.
    *
    * As a parameter, the connection object's onServiceConnected() method is called when an initialization status is
    * received. When called off the main thread, the call waits up to 30 seconds for the initialization.
    *
    * @param context:
    *           A context object. needed for PaymentSdk's create method.
    * @param connection
    *           An object with a method that is called when the TransactionManager signals it is initialized.
    *
    * @param myParams
    *           Parameters are a mapping of keys to values.
    *
    * @return TransactionManager The transaction manager, or null if the status received from
    *         the {@link StatusListener#handleEvent(Status)} was anything other than
    *         STATUS_INITIALIZED.
    * @see PaymentSdk#tearDown
    */
   public static TransactionManager getTransactionManager(Context context, ServiceConnection connection,
            Map myParams) {

      // Once the payment SDK has been created, later calls never initialize it again. They only
      // check the last status the StatusListener recorded. If initialization failed, every later
      // call keeps returning null, and the parameters passed in are ignored.
      if (mPsdk != null) {
         // Only the "STATUS_INITIALIZED" status type gives out an instance. Any other status
         // received from the SDK, or no status yet, falls through to the error log and null.
         if (mStatus != null && mStatus.getType().equals("STATUS_INITIALIZED")) {
            com.solralio.payment_sdk.TransactionManager transactionManager = mPsdk.getTransactionManager();
            // A new wrapper is built around the payment SDK transaction manager each time, unless
            // Util supplies one. Wrappers from separate calls therefore share the SDK component
            // but not the mTransaction field.
            return Util.getAsDeveloperSdk(
                    transactionManager,
                    () -> new TransactionManager(transactionManager));
         }
         Logger.log(LogLevel.LOG_ERROR, String.format("Failed to Initialize PSDK"));
         return null;
      }
      else {
         // mPsdk is set before initialization is known to succeed. This is what routes every later
         // call into the branch above, even while initialization is still pending.
         mPsdk = PaymentSdk.create(context);
         // The latch and the listener must exist before initializeFromValues is called. The
         // listener counts the latch down, and the status may arrive before this method moves on.
         mCountDownLatch = new CountDownLatch(1);
         mListener = new StatusListener(connection);
         // Caller parameters replace the defaults completely. A non-empty map without
         // DEVICE_IP_ADDRESS_KEY is passed as given, with no connection type added.
         if (myParams != null && !myParams.isEmpty()) {
            // Supplying a device address implies a TCP/IP connection, so the connection type key
            // is added to the caller's own map before it is handed over.
            if (myParams.containsKey(DEVICE_IP_ADDRESS_KEY)) {
               myParams.put("DEVICE_CONNECTION_TYPE_KEY", "tcpip");
            }
            // The map is cast to HashMap<String, String>, so the caller must pass a HashMap whose
            // keys and values are strings.
            mPsdk.initializeFromValues(mListener, (HashMap<String, String>) myParams);
         }
         else {
            // With no parameters, the SDK is pointed at the loopback address over TCP/IP, which
            // means a payment service on the same device.
            HashMap<String, String> psdkparams = new HashMap<String, String>();
            psdkparams.put(DEVICE_IP_ADDRESS_KEY, "127.0.0.1");
            psdkparams.put("DEVICE_CONNECTION_TYPE_KEY", "tcpip");
            mPsdk.initializeFromValues(mListener, psdkparams);
         }
         // Blocking is only done off the main thread. On the main thread, waiting would stall the
         // looper, so the method returns null at once. The caller then learns of completion
         // through the connection's onServiceConnected and calls again.
         if (Looper.getMainLooper() != Looper.myLooper()) {
            try {
               // The wait ends after 30 seconds even if no status came. The return value of await
               // is not checked, because the recursive call below reads mStatus directly.
               mCountDownLatch.await(30, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
               // The interrupt is logged and kept. The method still goes on to the recursive call,
               // which returns null if no initialized status has been recorded yet.
               Logger.log(LogLevel.LOG_ERROR, String.format("Failed to Initialize PSDK %s", e.getMessage()));
               Thread.currentThread().interrupt();
            }
            // This recursion always takes the mPsdk != null branch, so it runs at most one level
            // deep. It turns the recorded status into either an instance or null.
            return getTransactionManager(context, connection, myParams);
         }
      }
      return null;
   }

   /**
    * Checks whether a capability is supported. LOGIN_CAPABILITY is always supported.
    *
    * @param capability:
    *           The capability to query for.
    * @return true if the capability is supported
    */
   public boolean isCapable(String capability) {
      // LOGIN_CAPABILITY is answered here and never reaches the payment SDK component. Every other
      // capability string is forwarded unchanged.
      if (LOGIN_CAPABILITY.equals(capability)) {
         return true;
      }
      return mPsdkComponent.isCapable(capability);
   }

   /**
    * Logs in to the payment controller using the specified user credentials.
    *
    * @param listener:
    *           Listener to receive the events after the call.
    * @param userName:
    *           Login user identification string
    * @param password:
    *           Login password
    * @param organization:
    *           Organization
    * @return status.
    */
   public com.solralio.commerce.Status login(CommerceListener listener, String userName, String password,
            String organization) {
      if (listener != null) {
         // Passing a null listener still calls the SDK with a null listener rather than rejecting
         // the request. The SDK decides what a login without a listener means.
         CommerceListener commerceListener = (CommerceListener) listener;
         com.solralio.payment_sdk.Status status = mPsdkComponent.login(commerceListener.getPsdkComp(), userName,
                 password, organization);
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }
      else {
         com.solralio.payment_sdk.Status status = mPsdkComponent.login(null, userName, password, organization);
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }
   }

   /**
    * Triggers logging out of the payment controller.
    *
    * @return status.
    */
   public com.solralio.commerce.Status logout() {
      com.solralio.payment_sdk.Status status = mPsdkComponent.logout();
      return Util.getAsDeveloperSdk(
              status,
              () -> new com.solralio.commerce.Status(status));
   }

   /**
    * Registers a general listener, which will be notified of events not associated with a specific session.
    *
    * @param listener:
    *           A commerce listener.
    * @return Boolean:
    * True if the listener was added.
    */
   public boolean addGeneralListener(CommerceListener listener) {
      if (listener != null) {
         // A null listener is forwarded to the SDK, which decides whether adding it succeeds. The
         // same holds for removal.
         return mPsdkComponent.addGeneralListener(listener.getPsdkComp());
      }
      return mPsdkComponent.addGeneralListener(null);
   }

   /**
    * Unregisters a general listener, which will no longer be notified of events not associated with a specific session.
    *
    * @param listener:
    *           A commerce listener.
    * @return Boolean:
    * True if the listener was removed.
    */
   public boolean removeGeneralListener(CommerceListener listener) {
      if (listener != null) {
         CommerceListener commerceListener = (CommerceListener) listener;
         return mPsdkComponent.removeGeneralListener(commerceListener.getPsdkComp());
      }
      else {
         return mPsdkComponent.removeGeneralListener(null);
      }
   }

   /**
    * Starts a new session and adds a listener to it.
    *
    * @param listener:
    *           A listener instance to be added to the new session
    * @return Boolean:
    * true if the new session has been successfully started
    */
   public boolean startSession(CommerceListener listener) {
      // A session without a transaction gives its payments no type to take.
      mTransaction = null;
      if (listener != null) {
         CommerceListener commerceListener = (CommerceListener) listener;
         // Starting a session without a transaction passes null as the initial payload, the same
         // as the two-argument overload with a null transaction.
         return mPsdkComponent.startSession(commerceListener.getPsdkComp(), null);
      }
      else {
         return mPsdkComponent.startSession(null, null);
      }
   }

   /**
    * Starts a new session with initial transaction payload and adds a listener to it.
    *
    * @param listener:
    *           A listener instance to be added to the new session
    * @param transaction:
    *           Initial transaction payload.
    * @return true if the new session has been successfully started
    */
   public boolean startSession(CommerceListener listener, Transaction transaction) {
      // Each argument is unwrapped independently. Either one may be null, and its null is passed
      // through to the SDK.
      com.solralio.payment_sdk.CommerceListener paymentSdkListener = null;
      if (listener != null) {
         paymentSdkListener = listener.getPsdkComp();
      }
      com.solralio.payment_sdk.Transaction paymentSdkTransaction = null;
      if (transaction != null) {
         paymentSdkTransaction = transaction.getPsdkComp_Transaction();
      }
      // Payments in this session without a type of their own take the transaction's.
      mTransaction = transaction;
      return mPsdkComponent.startSession(paymentSdkListener, paymentSdkTransaction);
   }

   /**
    * Resume an existing session and adds a listener to it.
    *
    * @param listener:
    *           A listener instance to be added to the session
    * @param guid:
    *           The guid of the session you want to resume
    * @return Boolean:
    * true if the session has been successfully resumed
    */
   public boolean resumeSession(CommerceListener listener, String guid) {
      if (listener != null) {
         CommerceListener commerceListener = (CommerceListener) listener;
         return mPsdkComponent.resumeSession(commerceListener.getPsdkComp(), guid);
      }
      else {
         return mPsdkComponent.resumeSession(null, guid);
      }
   }

   /**
    * Adds a listener to a session.
    *
    * @param listener
    * @return Boolean:
    * true if the listener was added.
    */
   public boolean addSessionListener(CommerceListener listener) {
      if (listener != null) {
         CommerceListener commerceListener = (CommerceListener) listener;
         return mPsdkComponent.addSessionListener(commerceListener.getPsdkComp());
      }
      else {
         return mPsdkComponent.addSessionListener(null);
      }
   }

   /**
    * Removes a listener from a session.
    *
    * @param listener
    * @return Boolean:
    * true if the listener was removed.
    */
   public boolean removeSessionListener(CommerceListener listener) {
      if (listener != null) {
         CommerceListener commerceListener = (CommerceListener) listener;
         return mPsdkComponent.removeSessionListener((commerceListener.getPsdkComp()));
      }
      else {
         return mPsdkComponent.removeSessionListener((null));
      }
   }

   /**
    * Retrieves the session listeners
    *
    * @return All listeners
    */
   public List getListeners() {
      return mPsdkComponent.getListeners();
   }

   /**
    * Ends an existing session.
    *
    * @return success
    */
   public boolean endSession() {
      return mPsdkComponent.endSession();
   }

   public Transaction getTransaction() {
      com.solralio.payment_sdk.Transaction transaction = mPsdkComponent.getTransaction();
      return Util.getAsDeveloperSdk(
              transaction,
              () -> new Transaction(transaction));
   }

   public BasketManager getBasketManager() {
      com.solralio.payment_sdk.BasketManager basketManager = mPsdkComponent.getBasketManager();
      return Util.getAsDeveloperSdk(
              basketManager,
              () -> new BasketManager(basketManager));
   }

   public ReportManager getReportManager() {
      com.solralio.payment_sdk.ReportManager reportManager = mPsdkComponent.getReportManager();
      return Util.getAsDeveloperSdk(
              reportManager,
              () -> new ReportManager(reportManager));
   }

   /**
    * Starts a payment.
    *
    * @param payment
    * @return status.
    */
   public com.solralio.commerce.Status startPayment(Payment payment) {
      if (payment != null) {
         // A payment without its own transaction type inherits the one from mTransaction, the
         // transaction that the session was started with. An explicit type on the payment is
         // never overwritten.
         if (mTransaction != null && payment.getTransactionType() == null) {
            // Carry forward the transaction type of the current transaction
            payment.setTransactionType(mTransaction.getTransactionType());
         }
         // The payment object is changed before it is sent, so the caller sees the inherited
         // transaction type afterwards.
         com.solralio.payment_sdk.Status status = mPsdkComponent.startPayment(payment.getPsdkComp());
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }
      else {
         com.solralio.payment_sdk.Status status = mPsdkComponent.startPayment(null);
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }

   }

   public com.solralio.commerce.Status cancelTransaction() {
      // This calls the same SDK abort as abort(). There is no separate cancel path.
      com.solralio.payment_sdk.Status status = mPsdkComponent.abort();
      return Util.getAsDeveloperSdk(
              status,
              () -> new com.solralio.commerce.Status(status));
   }

   public com.solralio.commerce.Status processVoid(Transaction transaction) {
      if (transaction != null) {
         ArrayList<Payment> payments = transaction.getPayments();
         // A transaction with no payments is sent as a void of null, the same as passing no
         // transaction. The SDK produces the resulting status.
         if (payments.isEmpty()) {
            com.solralio.payment_sdk.Status status = mPsdkComponent.processVoid(null);
            return Util.getAsDeveloperSdk(
                    status,
                    () -> new com.solralio.commerce.Status(status));
         }
         // Only the first payment is voided. Any further payments in the transaction are left
         // untouched, and this is only logged.
         if (payments.size() > 1) {
            Logger.log(LogLevel.LOG_INFO, "Can only void a single payment within a transaction");
         }
         Payment payment = payments.get(0);
         com.solralio.payment_sdk.Status status = mPsdkComponent.processVoid(payment.getPsdkComp());
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }
      else {
         com.solralio.payment_sdk.Status status = mPsdkComponent.processVoid(null);
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }
   }

   public com.solralio.commerce.Status processRefund(Payment payment) {
      if (payment != null) {
         com.solralio.payment_sdk.Status status = mPsdkComponent.processRefund(payment.getPsdkComp());
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }
      else {
         com.solralio.payment_sdk.Status status = mPsdkComponent.processRefund(null);
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }
   }

   public com.solralio.commerce.Status activateStoredValueCard(Payment payment) {
      if (payment != null) {
         com.solralio.payment_sdk.Status status = mPsdkComponent.activateStoredValueCard(payment.getPsdkComp());
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }
      else {
         com.solralio.payment_sdk.Status status = mPsdkComponent.activateStoredValueCard(null);
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }
   }

   public com.solralio.commerce.Status loadStoredValueCard(Payment payment) {
      if (payment != null) {
         com.solralio.payment_sdk.Status status = mPsdkComponent.loadStoredValueCard(payment.getPsdkComp());
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }
      else {
         com.solralio.payment_sdk.Status status = mPsdkComponent.loadStoredValueCard(null);
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }
   }

   public com.solralio.commerce.Status unloadStoredValueCard(Payment payment) {
      if (payment != null) {
         com.solralio.payment_sdk.Status status = mPsdkComponent.unloadStoredValueCard(payment.getPsdkComp());
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }
      else {
         com.solralio.payment_sdk.Status status = mPsdkComponent.unloadStoredValueCard(null);
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }
   }

   public com.solralio.commerce.Status getStoredValueCardBalance(StoredValueCardInformation storedValueCardInformation) {
      if (storedValueCardInformation != null) {
         com.solralio.payment_sdk.Status status = mPsdkComponent
                 .getStoredValueCardBalance(storedValueCardInformation.getPsdkComp_StoredValueCardInformation());
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }
      else {
         com.solralio.payment_sdk.Status status = mPsdkComponent.getStoredValueCardBalance(null);
         return Util.getAsDeveloperSdk(
                 status,
                 () -> new com.solralio.commerce.Status(status));
      }
   }

   public com.solralio.commerce.Status reprintReceipt(Payment payment) {
      // The one-argument form always reprints the customer receipt to the printer, with no
      // destination. The payment must not be null.
      com.solralio.payment_sdk.Status status = mPsdkComponent.reprintReceipt(payment.getPsdkComp(),
              ReceiptType.CUSTOMER, DeliveryMethod.PRINT, null);
      return Util.getAsDeveloperSdk(
              status,
              () -> new com.solralio.commerce.Status(status));
   }

   public com.solralio.commerce.Status reprintReceipt(
           Payment payment, int receiptType, int deliveryMethod, String destination) {
      // Unknown integer codes become null enums and are passed to the SDK as they are. For
      // example, receiptType 2 or deliveryMethod 4 reach the SDK as null.
      com.solralio.payment_sdk.Status status = mPsdkComponent.reprintReceipt(payment.getPsdkComp(),
              intToReceiptType(receiptType), intToDeliverMethod(deliveryMethod), destination);
      return Util.getAsDeveloperSdk(
              status,
              () -> new com.solralio.commerce.Status(status));
   }

   /**
    * Maps the integer receipt codes used by the public API: 0 is customer, 1 is merchant, and any
    * other value gives null.
    */
   private ReceiptType intToReceiptType(int receiptType) {
      switch (receiptType) {
         case 0:
            return ReceiptType.CUSTOMER;
         case 1:
            return ReceiptType.MERCHANT;
         default:
            return null;
      }
   }

   /**
    * Maps the integer delivery codes: 0 is print, 1 is email, 2 is SMS, 3 is none, and any other
    * value gives null.
    */
   private DeliveryMethod intToDeliverMethod(int deliveryMethod) {
      switch (deliveryMethod) {
         case 0:
            return DeliveryMethod.PRINT;
         case 1:
            return DeliveryMethod.EMAIL;
         case 2:
            return DeliveryMethod.SMS;
         case 3:
            return DeliveryMethod.NONE;
         default:
            return null;
      }
   }

   /**
    * Presents a list of options to the user.
    *
    * @param title:
    *           The title of the options.
    * @param userOptions:
    *           The options to present, may be null.
    * @return status.
    */
   public com.solralio.commerce.Status presentUserOptions(String title, String[] userOptions) {
      // The array is copied into a new ArrayList because the SDK takes an ArrayList. A null array
      // stays null instead of becoming an empty list.
      ArrayList<String> optionsList = null;
      if (userOptions != null) {
         optionsList = new ArrayList<>(Arrays.asList(userOptions));
      }
      com.solralio.payment_sdk.Status status = mPsdkComponent.presentUserOptions(title, optionsList);
      return Util.getAsDeveloperSdk(
              status,
              () -> new com.solralio.commerce.Status(status));
   }

   /**
    * Posts a user input request to the PaymentSdk and returns the status of the result.
    *
    * @param inputType:
    *           The type of input expected from the customer. Use a value from the {@link InputType}
    * @param prompt:
    *           A string used to provide additional information relevant to the particular request.
    * @param defaultValue:
    *           The initial input value for the user.
    * @return status.
    */
   public com.solralio.commerce.Status requestUserInput(String inputType, String prompt, String defaultValue) {

      // The input type string is converted to the SDK enum by name, so it should be one of the
      // INPUT_TYPE_ constants.
      com.solralio.payment_sdk.Status status = mPsdkComponent.requestUserInput(Util
              .getEnumFromString(inputType, com.solralio.payment_sdk.InputType.class), prompt, defaultValue);

      return Util.getAsDeveloperSdk(
              status,
              () -> new com.solralio.commerce.Status(status));
   }

   /**
    * Used to send content to a customer facing screen
    *
    * @param displayable:
    *           The content to be displayed on the screen.
    * @param type:
    *           The type of the content. Use a value from the {@link ContentType}
    * @param minDisplayTime:
    *           The minimum amount of time to display the content. Must not be negative.
    * @return status.
    */
   public com.solralio.commerce.Status presentCustomerContent(String displayable, String type, int minDisplayTime) {
      // Zero is accepted even though the message says positive. Only negative values are rejected,
      // before anything is sent to the SDK.
      if (minDisplayTime < 0) {
         throw new IllegalArgumentException("Minimum display time must be a positive number");
      }
      // The content type string is converted by name, so it should be CONTENT_TYPE_HTML or
      // CONTENT_TYPE_TEXT.
      com.solralio.payment_sdk.Status status = mPsdkComponent.presentCustomerContent(displayable,
              Util.getEnumFromString(type, com.solralio.payment_sdk.ContentType.class), minDisplayTime);
      return Util.getAsDeveloperSdk(
              status,
              () -> new com.solralio.commerce.Status(status));
   }

   /**
    * This method is to be used to request a tokenized payment card from a customer interface device (such as PIN Pad
    * etc.).
    *
    * @return status.
    */
   public com.solralio.commerce.Status requestCardToken() {
      com.solralio.payment_sdk.Status status = mPsdkComponent.requestCardToken();
      return Util.getAsDeveloperSdk(
              status,
              () -> new com.solralio.commerce.Status(status));
   }

   /**
    * This method is to be used to request a payment card from a customer interface device (such as PIN Pad etc.).
    *
    * @param prompt:
    *           A localized message to be displayed on the customer interface
    * @param cardPresentationMethods:
    *           A list of allowed card presentation methods.
    * @return status.
    */
   public com.solralio.commerce.Status requestCardData(String prompt,
           CardInformation.PresentationMethod[] cardPresentationMethods) {
      // A null array of presentation methods produces an empty list, not null. The SDK always
      // receives a list.
      ArrayList<com.solralio.payment_sdk.PresentationMethod> paymentSdkCardPresentationMethods = new ArrayList<>();
      if (cardPresentationMethods != null) {
         for (CardInformation.PresentationMethod cardPresentationMethod : cardPresentationMethods) {
            // Each method is converted one by one, keeping order and duplicates.
            paymentSdkCardPresentationMethods.add(
                    CardInformation.PresentationMethod.convertToPaymentSdk(cardPresentationMethod));
         }
      }

      com.solralio.payment_sdk.Status status = mPsdkComponent.requestCardData(prompt, paymentSdkCardPresentationMethods);
      return Util.getAsDeveloperSdk(
              status,
              () -> new com.solralio.commerce.Status(status));
   }

   /**
    * This method is to be used to request a payment card from a customer interface device (such as PIN Pad etc.).
    *
    * @param prompt:
    *           A localized message to be displayed on the customer interface
    * @param cardPresentationMethods:
    *           A list of allowed card presentation methods as strings.
    * @return status.
    */
   public com.solralio.commerce.Status requestCardData(String prompt, String[] cardPresentationMethods) {
      ArrayList<PresentationMethod> paymentSdkCardPresentationMethods = new ArrayList<>();

      // The caller is responsible for validating strings coming in.
      if (cardPresentationMethods != null) {
         for (String method : cardPresentationMethods) {
            // Each string is mapped with stringToEnumMapping, and the result is added as it comes
            // back.
            paymentSdkCardPresentationMethods.add(CardInformation.PresentationMethod.stringToEnumMapping(method));
         }
      }

      com.solralio.payment_sdk.Status status = mPsdkComponent.requestCardData(prompt, paymentSdkCardPresentationMethods);
      return Util.getAsDeveloperSdk(
              status,
              () -> new com.solralio.commerce.Status(status));
   }

   /**
    * Sends a specified CommerceResponse to PaymentSdk.
    *
    * @param response:
    *           The response to send.
    * @return Status
    * Status of sending the response, or null if the response is null
    */
   public com.solralio.commerce.Status sendEventResponse(CommerceResponse response) {
      if (response != null) {
         // User input responses go through a dedicated SDK call, and every other response goes
         // through the generic event call. This check must stay ahead of the generic branch.
         if (response instanceof UserInputEvent.Response) {
            UserInputEvent.Response inputResponse = (UserInputEvent.Response) response;
            com.solralio.payment_sdk.Status status = mPsdkComponent.sendInputResponse(
                    inputResponse.getPsdkComp_UserInputEventResponse());
            return Util.getAsDeveloperSdk(
                    status,
                    () -> new com.solralio.commerce.Status(status)
            );
         }
         else {
            com.solralio.payment_sdk.Status status = mPsdkComponent.sendEventResponse(
                    response.getPsdkComp_CommerceResponse());
            return Util.getAsDeveloperSdk(
                    status,
                    () -> new com.solralio.commerce.Status(status));
         }
      }
      // A null response sends nothing and returns null rather than a status.
      return null;
   }

   /**
    * Retrieves the current state of the Transaction manager.
    * The returned state is one of the STATE_... constant strings.
    *
    * @return status holding the state as its type.
    */
   public com.solralio.commerce.Status getState() {
      // The state is read live from the SDK on every call and is not cached.
      TransactionManagerState psdkState = mPsdkComponent.getState();
      // The state name is put in the status type, so it can be compared with the STATE_ constants,
      // which are built from the same enum names. The status code is always 0 and there is no
      // session ID.
      return new StateStatus(null, 0, psdkState.name(), "Current state is " + psdkState.name() + ".");
   }

   /**
    * Aborts the current operation.
    *
    * @return status.
    */
   public com.solralio.commerce.Status abort() {
      com.solralio.payment_sdk.Status status = mPsdkComponent.abort();
      return Util.getAsDeveloperSdk(
              status,
              () -> new com.solralio.commerce.Status(status));
   }

   /**
    * Requests TransactionManager to send a request for the Device Information data set
    *
    * @return the status of handling this call
    */
   public com.solralio.commerce.Status getDeviceInformation() {
      com.solralio.payment_sdk.Status status = mPsdkComponent.getDeviceInformation();
      return Util.getAsDeveloperSdk(
              status,
              () -> new com.solralio.commerce.Status(status));
   }

   /**
    * This method only logs and has no other effect.
    */
   public void enableCpTriggerHandling() {
      // Not implemented
      Logger.log(LogLevel.LOG_INFO, "This method was called with nothing done");
   }

   /**
    * Set connection parameters. The payment SDK is torn down and initialized again with the given parameters.
    *
    * @param deviceParams:
    */
   public void setDeviceParams(Map deviceParams) {
      // Sometimes we need to set device parameters again after initialization
      // in this case we must call tearDown then re-initialize with the given params
      mPsdk.tearDown();
      // As at initialization, a device address adds the TCP/IP connection type to the caller's map
      // before the map is copied.
      if (deviceParams.containsKey(DEVICE_IP_ADDRESS_KEY)) {
         deviceParams.put("DEVICE_CONNECTION_TYPE_KEY", "tcpip");
      }
      // The map is copied into a new HashMap, so later changes to the caller's map do not reach
      // the SDK.
      HashMap<String, String> psdkDeviceParams = new HashMap<>(deviceParams);
      // The listener from the first initialization is reused. A new status overwrites mStatus and
      // counts down the old latch, which is already at zero, so nothing waits for this
      // re-initialization.
      mPsdk.initializeFromValues(mListener, psdkDeviceParams);
   }

   /**
    * Sets the debug mode of the payment SDK transaction manager.
    */
   public void setDebugMode(int debugMode) {
      mPsdkComponent.setDebugMode(debugMode);
   }

   /**
    * Set the debug params.
    *
    * @param debugParams
    *           The debug configuration.
    */
   public void setDebugParams(Map debugParams) {
      // Debug parameters go through the same tear-down and re-initialization as device parameters.
      setDeviceParams(debugParams);
   }

   /**
    * Notifies the TransactionManager that the specified transaction has been updated.
    *
    * @param transaction:
    *           The transaction entity to check.
    * @return Boolean:
    * True if the transaction is not null, false otherwise
    */
   public boolean updateTransaction(Transaction transaction) {
      // Not implemented
      return transaction != null;
   }

   public @interface InputType {
   }

   public @interface ContentType {
   }

   /**
    * Internal listener for the initialization status. Invokes the user's connection.
    *
    * @see TransactionManagerState
    */
   private static class StatusListener extends PsdkStatusListener {

      /**
       * The connection may be null, in which case the status is only recorded.
       */
      private ServiceConnection mConnection;

      public StatusListener(ServiceConnection connection) {
         mConnection = connection;
      }

      @Override
      public void handleEvent(Status status) {
         Logger.log(
                 LogLevel.LOG_INFO,
                 String.format("Received status %d %s. %s",
                         status.getStatus(),
                         status.getType(),
                         status.getMessage()));
         // mStatus must be stored before the latch is released. The thread waiting in
         // getTransactionManager reads it right after await returns.
         mStatus = status;
         mCountDownLatch.countDown();

         if (mConnection != null) {
            // The connection is called with null arguments on every status received, including
            // failures and repeats after re-initialization. It must not rely on the component name
            // or the binder.
            mConnection.onServiceConnected(null, null);
         }
      }
   }

   /**
    * A status holding the state of type {@link TransactionManagerState} for the developer SDK.
    */
   private static final class StateStatus extends com.solralio.commerce.Status {
      /**
       * The fields here hide the superclass state, and the getters read only these fields.
       */
      private String mSessionId;
      private int mStatus;
      private String mType;
      private String mMessage;

      @Override
      public String getSessionId() {
         return mSessionId;
      }

      @Override
      public int getStatus() {
         return mStatus;
      }

      @Override
      public String getType() {
         return mType;
      }

      @Override
      public String getMessage() {
         return mMessage;
      }

      /**
       * mSessionId is not assigned here, so getSessionId always returns null for this status.
       */
      public StateStatus(String mSessionId, int mStatus, String mType, String mMessage) {
         this.mStatus = mStatus;
         this.mType = mType;
         this.mMessage = mMessage;
      }
   }
}
