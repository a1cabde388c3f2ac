/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the terminal asking the user for input.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class UserInputEvent extends CommerceEvent {
    private final RequestParameters parameters;

    UserInputEvent(RequestParameters parameters) {
        super("USER_INPUT", 0, null);
        this.parameters = parameters;
    }

    public RequestParameters getRequestParameters() { return parameters; }
    public UserInputEventResponse generateUserInputEventResponse() { return new UserInputEventResponse(); }
}
