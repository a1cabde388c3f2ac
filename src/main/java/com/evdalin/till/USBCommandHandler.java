package com.evdalin.till;

import android.content.Context;

import com.evdalin.android.pi.USBServices;
import com.evdalin.till.pi.AbstractCommandHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The virtual device of the USB devices attached to the till: serial adapters, printers and HID
 * scanners, scales and card readers, one service an interface (see USBServices).
 */
public class USBCommandHandler extends AbstractCommandHandler {

    private final Context context;

    public USBCommandHandler(Context context, String deviceId, String model, String version) {
        super(deviceId + "/USB", "USB Devices", Type.USB, model, version);
        this.context = context;
    }

    /**
     * Keeps the services whose device is still attached, adds those of new devices and removes
     * those of gone or re-attached ones. Asking for permission may block, so this runs off the UI
     * thread.
     */
    @Override
    protected synchronized void updateServices() {
        List<Service> current = new ArrayList<>();
        for (String id : getServices())
            current.add(getService(id));
        Collection<Service> added = new ArrayList<>();
        // Every registered ID starts out as removed; IDs whose service is found again are struck
        // off below.
        Collection<String> removed = new ArrayList<>(getServices());
        for (Service service : USBServices.enumerateUSBServices(context, USBServices::isSupported, current)) {
            // Identity, not just the ID: a re-attached device comes back as a new Service under an
            // old ID. It goes into added while its ID stays in removed, so the old service is
            // closed and the new one replaces it.
            if (getService(service.id()) == service)
                removed.remove(service.id());
            else
                added.add(service);
        }
        updateServices(added, removed);
    }
}
