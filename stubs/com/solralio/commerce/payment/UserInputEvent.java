/*
 * Stand-in for the Solralio payment SDK's commerce layer, which no registry serves: a request of
 * the terminal for input, here only its answer, which holds the SDK's.
 */
package com.solralio.commerce.payment;

import com.solralio.commerce.CommerceResponse;
import com.solralio.payment_sdk.UserInputEventResponse;

public class UserInputEvent {
    public static class Response extends CommerceResponse {
        private final UserInputEventResponse mPsdkComponent;

        public Response(UserInputEventResponse response) {
            super(response);
            mPsdkComponent = response;
        }

        public UserInputEventResponse getPsdkComp_UserInputEventResponse() {
            return mPsdkComponent;
        }
    }
}
