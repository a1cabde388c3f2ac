/*
 * Stand-in for the Solralio payment SDK, which no registry serves: what a user input request asks for.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class RequestParameters {
    InputType inputType;
    Integer maximumInputTime;
    String content;
    Image signature;
    Integer minimumLength, maximumLength;

    public InputType getInputType() { return inputType; }
    public Integer getMaximumInputTime() { return maximumInputTime; }
    public String getContent() { return content; }
    public Image getSignature() { return signature; }
    public Integer getMinimumLength() { return minimumLength; }
    public Integer getMaximumLength() { return maximumLength; }
}
