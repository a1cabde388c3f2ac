package com.evdalin.till.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.NativePlugin;
import com.evdalin.android.pi.VivaWalletServices;
import com.evdalin.till.BuildConfig;

/**
 * The app's own properties: the device it runs on, its build, where it came from and where the
 * XWalk runtime is side-loaded from.
 */
@NativePlugin
public class MainAPI extends TillPlugin {
    /** The application, known once this plugin is loaded (before the plugins that ask). */
    private static Context appContext;

    @Override
    public void load() {
        super.load();
        // buildProperty("device-id") reads appContext, so it can only be asked after this plugin
        // has loaded.
        appContext = getActivity().getApplicationContext();
    }

    /**
     * "device-id": the POS service's device ID on a terminal that has one, else the Android ID;
     * "app-model": the device model; "app-version": the app's version name.
     */
    public static String buildProperty(String key) {
        switch (key) {
        case "device-id":
            String posId = VivaWalletServices.VivaWalletPrinterService.locallyAvailable()
                    ? VivaWalletServices.VivaWalletPrinterService.getDeviceID() : null;
            // The Android ID is used when the POS service isn't on this device, or when it gives
            // no ID.
            return posId != null ? posId : Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        case "app-model":
            return Build.MODEL;
        case "app-version":
            return BuildConfig.VERSION_NAME;
        default:
            // An unknown key fails rather than returning null, so a misspelt key shows up at once.
            throw new IllegalArgumentException("No build property " + key);
        }
    }

    /** The package name of the store that installed the app, or null if it was side-loaded. */
    public static String getAppStoreIdentifier(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    /** The host that the XWalk runtime is side-loaded from: the setting till.sideLoadHost. */
    public static String sideLoadHost() {
        // Without the system property the built-in default host is used.
        return System.getProperty("till.sideLoadHost", "downloads.till-vendor.example");
    }
}
