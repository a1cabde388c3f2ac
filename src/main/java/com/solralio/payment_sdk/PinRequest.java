package com.solralio.payment_sdk;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Payload for the PinRequest event block.
 *
 * There are multiple types of pin requests. This provides the information for all of those types.
 *
 * - PIN_VERIFY: created from a pin and line1.
 * - PIN_ENTER: created from line1 to line4 and a timeout.
 * - PIN_ENTER_AND_VERIFY: created from line1, line2, a timeout and a pin.
 */
public abstract class PinRequest {
    /** Create a pin request for a pin verify. */
    static public PinRequest createVerify(CardholderPin pin, String line1) {
        // The pin and line1 are passed to native code, and the request type is set by which
        // factory is called.
        return CppProxy.createVerify(pin, line1);
    }

    /** Create a pin request for a pin enter. */
    static public PinRequest createEnter(String line1, String line2, String line3, String line4, Integer timeout) {
        // Timeout is a boxed Integer, so a null value can be passed through to native code.
        return CppProxy.createEnter(line1, line2, line3, line4, timeout);
    }

    /** Create a pin request for a pin enter with verify. */
    static public PinRequest createEnterAndVerify(String line1, String line2, Integer timeout, CardholderPin pin) {
        return CppProxy.createEnterAndVerify(line1, line2, timeout, pin);
    }

    /**
     * Same native-handle pattern as the other proxies: the handle must be nonzero and is destroyed
     * once, guarded by an AtomicBoolean.
     */
    private static final class CppProxy extends PinRequest
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        /*public*/ public void _djinni_private_destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        /** Create a pin request for a pin enter. */
        public static native PinRequest createEnter(String line1, String line2, String line3, String line4, Integer timeout);

        /** Create a pin request for a pin enter with verify. */
        public static native PinRequest createEnterAndVerify(String line1, String line2, Integer timeout, CardholderPin pin);

        /** Create a pin request for a pin verify. */
        public static native PinRequest createVerify(CardholderPin pin, String line1);
    }
}
