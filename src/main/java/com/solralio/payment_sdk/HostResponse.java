/*
 * Represents a payment host's reply to an authorization request, and its data lives in a native
 * object reached through JNI. create passes every field to a native create that returns the
 * HostResponse instance. Each CppProxy getter forwards the stored native handle to a native method
 * and returns the result. The handle is released at most once, by an explicit
 * _djinni_private_destroy call or by the finalizer, whichever runs first.
 */
package com.solralio.payment_sdk;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * host response
 */
public abstract class HostResponse {
    /** The authorization code returned by the payment host */
    public abstract String getAuthorizationCode();
    /** The host decision */
    public abstract HostDecisionType getHostDecision();
    /** All EMV tags that should be sent back to the P2PE in the host response */
    public abstract HashMap<String, String> getEmvTags();
    /** The amount that has actually been authorized */
    public abstract Decimal getAuthAmount();
    /** Type of this class */
    public abstract HostResponseType getType();
    /** Signals if the host changes the signature required */
    public abstract Boolean getSignatureOverride();

    public static HostResponse create(
            String authorizationCode,
            HostDecisionType hostDecision,
            HashMap<String, String> emvTags,
            Decimal authAmount,
            HostResponseType type,
            Boolean signatureOverride) {
        // No argument is checked in Java; all of them, nulls included, go straight to the native
        // side.
        return CppProxy.create(
            authorizationCode,
            hostDecision,
            emvTags,
            authAmount,
            type,
            signatureOverride);
    }

    private static final class CppProxy extends HostResponse {
        /**
         * Address of the native object, fixed at construction; the constructor rejects zero.
         */
        private final long nativeRef;
        /**
         * Set to true by the first destroy call, so the native object is freed only once.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy() {
            // getAndSet reads the old value and sets it in one atomic step, so if an explicit
            // destroy and the finalizer race, only the caller that sees false calls nativeDestroy.
            boolean _originalValue = destroyed.getAndSet(true);
            if (_originalValue != true) nativeDestroy(nativeRef);
        }
        /**
         * Releases the native object when the proxy is garbage-collected without an explicit
         * destroy; if destroy already ran, the flag makes this call do nothing.
         */
        protected void finalize() throws java.lang.Throwable {
            this._djinni_private_destroy();
            super.finalize();
        }
        private native void nativeDestroy(long nativeRef);

        /**
         * This native method backs HostResponse.create and returns the HostResponse instance for
         * the given fields.
         */
        public static native HostResponse create(
                String authorizationCode,
                HostDecisionType hostDecision,
                HashMap<String, String> emvTags,
                Decimal authAmount,
                HostResponseType type,
                Boolean signatureOverride);

        @Override
        public String getAuthorizationCode() {
            // Each getter makes a native call every time it is invoked; no value is cached on the
            // Java side.
            return native_getAuthorizationCode(nativeRef);
        }
        private native String native_getAuthorizationCode(long _nativeRef);

        @Override
        public HostDecisionType getHostDecision() {
            return native_getHostDecision(nativeRef);
        }
        private native HostDecisionType native_getHostDecision(long _nativeRef);

        @Override
        public HashMap<String, String> getEmvTags() {
            return native_getEmvTags(nativeRef);
        }
        private native HashMap<String, String> native_getEmvTags(long _nativeRef);

        @Override
        public Decimal getAuthAmount() {
            return native_getAuthAmount(nativeRef);
        }
        private native Decimal native_getAuthAmount(long _nativeRef);

        @Override
        public HostResponseType getType() {
            return native_getType(nativeRef);
        }
        private native HostResponseType native_getType(long _nativeRef);

        @Override
        public Boolean getSignatureOverride() {
            return native_getSignatureOverride(nativeRef);
        }
        private native Boolean native_getSignatureOverride(long _nativeRef);
    }
}
