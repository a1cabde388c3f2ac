package com.solralio.payment_sdk;

/**
 * Pin request types.
 *
 * There are multiple types of pin requests.
 *
 * - PIN_VERIFY: verify a pin.
 * - PIN_ENTER: enter a pin.
 * - PIN_ENTER_AND_VERIFY: enter and verify a pin.
 */
public enum PinRequestType {
    /**
     * The order matches the three PinRequest factories: verify, enter, and enter-and-verify.
     */
    PIN_VERIFY,
PIN_ENTER,
PIN_ENTER_AND_VERIFY;
}
