/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the generated base of Decimal.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class DecimalBase {
    final int mScale;
    final long mValue;

    public DecimalBase(int scale, long value) {
        mScale = scale;
        mValue = value;
    }

    public int getScale() { return mScale; }
    public long getValue() { return mValue; }
}
