/*
 * Stand-in for the Solralio payment SDK, which no registry serves: an image, such as a signature.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class Image {
    private final byte[] data;

    Image(byte[] data) { this.data = data; }

    public byte[] getData() { return data; }
}
