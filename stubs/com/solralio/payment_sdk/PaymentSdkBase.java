/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the base of PaymentSdk. It
 * holds the SDK engine, here a SimulatedPaymentSdk. Only the members that the till calls.
 */
package com.solralio.payment_sdk;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class PaymentSdkBase {
    protected static WeakReference<Context> sContext;
    protected final PaymentSdkInterface mPsdk;
    static volatile PsdkLogLevel logLevel = PsdkLogLevel.LOG_WARN;

    protected PaymentSdkBase(Context context) {
        this(context, null);
    }

    protected PaymentSdkBase(Context context, String instanceId) {
        mPsdk = new SimulatedPaymentSdk();
    }

    public void configureLogLevel(PsdkLogLevel level) {
        logLevel = level;
    }

    public PsdkDeviceInformation getDeviceInformation() {
        return mPsdk.getDeviceInformation();
    }

    public void UseDevice(PsdkDeviceInformation device, boolean tearDownExisting) {
        mPsdk.UseDevice(device, tearDownExisting);
    }

    public void initializeFromValues(CommerceListener2 listener, HashMap<String, String> values) {
        mPsdk.initializeFromValues(listener, values);
    }

    public void tearDown() {
        mPsdk.tearDown();
    }
}
