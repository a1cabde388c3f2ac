/*
 * Builds SDK objects only through static factories. Each factory first puts a weak reference to
 * the application context into the shared sContext field, then passes the caller's context, and an
 * instance id if one is given, to the base constructor.
 */
package com.solralio.payment_sdk;

import android.content.Context;

import java.lang.ref.WeakReference;

public class PaymentSdk extends PaymentSdkBase{
    static public PaymentSdk create (Context context)
    {
        // Each call replaces the previous sContext value. A null context throws here, before any
        // instance exists.
        sContext = new WeakReference<Context>(context.getApplicationContext());
        return new PaymentSdk(context);
    }

    static public PaymentSdk createWithInstanceId (Context context, String instanceId) {
        sContext = new WeakReference<Context>(context.getApplicationContext());
        return new PaymentSdk(context, instanceId);
    }

    /**
     * The private constructors force callers through the two factories, so sContext is set before
     * any instance is built.
     */
    private PaymentSdk(Context context) {
        super(context);
    }

    private PaymentSdk(Context context, String instanceId) {
        super(context, instanceId);
    }

    /** Get the transaction manager. */
    public TransactionManager getTransactionManager() {
        return mPsdk.getTransactionManager();
    }
}
