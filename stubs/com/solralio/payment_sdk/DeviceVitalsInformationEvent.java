/*
 * Stand-in for the Solralio payment SDK, which no registry serves: the answer to a device vitals request.
 * Only the members that the till calls; the terminal itself is played by SimulatedTerminal.
 */
package com.solralio.payment_sdk;

public class DeviceVitalsInformationEvent extends CommerceEvent {
    private final DeviceVitals vitals;

    DeviceVitalsInformationEvent(DeviceVitals vitals) {
        super("DEVICE_VITALS_INFORMATION_EVENT", 0, null);
        this.vitals = vitals;
    }

    public DeviceVitals getDeviceVitals() { return vitals; }
}
