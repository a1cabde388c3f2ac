/*
 * Exposes the Viva.com terminal app installed on this device as a till command handler, with a
 * terminal service and, when the device has a local printer, a receipt printer named after the
 * device model. The constructor fails unless the app is installed, and updateServices adds each
 * service only when its id is not yet registered.
 */
package com.evdalin.till;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;

import androidx.core.content.res.ResourcesCompat;

import com.evdalin.android.pi.VivaWalletServices;
import com.evdalin.till.pi.AbstractCommandHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VivaWalletCommandHandler extends AbstractCommandHandler {

    private static final Logger logger = LoggerFactory.getLogger(VivaWalletCommandHandler.class);

    private final Activity activity;

    public VivaWalletCommandHandler(Activity activity, String name, String id, String model, String version) {
        super(name, id, Type.TERMINAL, model, version);
        this.activity = activity;
        if (!VivaWalletServices.VivaWalletTerminalService.locallyAvailable(activity)) {
            throw new IllegalArgumentException("Viva.com | Terminal app not installed.");
        }
    }

    @Override
    protected synchronized void updateServices() {
        final Collection<Service> services = new ArrayList<>();
        if (getService("T0") == null) {
            services.add(new VivaWalletServices.VivaWalletTerminalService(this, activity, activity.getString(R.string.custom_url_scheme), "T0", "Viva.com | Terminal"));
        }
        if (getService("P0") == null && VivaWalletServices.VivaWalletPrinterService.locallyAvailable()) {
            try {
                Typeface font = ResourcesCompat.getFont(activity, R.font.azeret_mono_bold);
                // A model string M gives a printer named "M printer"; any exception from loading
                // the font or building the printer skips only the printer, and the terminal
                // service built above is still registered.
                services.add(new VivaWalletServices.VivaWalletPrinterService(this, activity, font, "P0", String.format(Locale.ROOT, "%s printer", Build.MODEL)));
            } catch (Exception x) {
                // The local printer is optional; carry on without it
                logger.warn("Not adding local printer: {}", x.getMessage());
            }
        }
        updateServices(services, Collections.emptyList());
    }
}
