/*
 * Stand-in for the Solralio payment SDK, which no registry serves: a cardholder PIN.
 * Declared for PinRequest to compile; no caller reads a member.
 */
package com.solralio.payment_sdk;

public final class CardholderPin {
}
