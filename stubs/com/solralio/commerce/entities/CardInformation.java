/*
 * Stand-in for the Solralio payment SDK's commerce layer, which no registry serves: how a card is
 * presented, by the names of the SDK's PresentationMethod.
 */
package com.solralio.commerce.entities;

import com.solralio.commerce.Util;

public class CardInformation {
    public enum PresentationMethod {
        MAG_STRIPE, CHIP, CTLS_CARD, CTLS_PHONE, CTLS_MAG_STRIPE, KEYED, CHIP_SYNCHRONOUS;

        public static com.solralio.payment_sdk.PresentationMethod convertToPaymentSdk(PresentationMethod method) {
            return method == null ? null : stringToEnumMapping(method.name());
        }

        public static com.solralio.payment_sdk.PresentationMethod stringToEnumMapping(String method) {
            return Util.getEnumFromString(method, com.solralio.payment_sdk.PresentationMethod.class);
        }
    }
}
