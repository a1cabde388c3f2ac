/*
 * Runs the app's single bridge activity and picks the web engine before the bridge starts: if the
 * system WebView is older than a set version, the XWalk runtime is chosen. An update listener for
 * that runtime is then installed, either for a store install or for a side-loaded APK whose
 * download shows a progress dialog. After that, six plugin classes are registered with init. Once
 * the runtime is ready, wide viewport is enabled on whichever settings type the web view has.
 * Activity results, new intents and permission responses go to ActivityUtils first and reach the
 * bridge only when it reports them unhandled.
 */
package com.evdalin.till;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.evdalin.android.ActivityUtils;
import com.evdalin.android.UpdateUtils;
import com.evdalin.till.api.DBAPI;
import com.evdalin.till.api.DeviceAPI;
import com.evdalin.till.api.MainAPI;
import com.evdalin.till.api.MediaAPI;
import com.evdalin.till.api.NetAPI;
import com.evdalin.till.api.TelemetryAPI;
import com.evdalin.till.api.TillPlugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.XWalkSettings;

public class MainActivity extends BridgeActivity {

    private static final Logger logger = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Shown both in the delayed warning and when a store update of the runtime fails.
     */
    private static final String webViewTooOld =
        "The system WebView is too old for this application to run properly. "
        + "Please contact Northwind Support for assistance.";

    /**
     * Captured once, when the class is first loaded, so every later instance of the activity sees
     * the same value.
     */
    public static final Date initDate = new Date();

    /**
     * Created only when a side-loaded update starts, so it stays null otherwise; the null checks
     * in alert and the ready callback depend on this.
     */
    private ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean useXWalk = isSystemWebViewOlderThan("53.0.2785.14");

        useXWalk(useXWalk);

        // True only when XWalk is needed and the app store identifier equals com.android.vending.
        boolean installUpdate = useXWalk
            && "com.android.vending".equals(MainAPI.getAppStoreIdentifier(this));

        // On Lollipop and later the app keeps the system WebView even though it is old, and only
        // warns. Clearing installUpdate sends it down the side-load branch below.
        if (installUpdate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            useXWalk(false);
            // Delayed by 3000 ms with an empty onClose, so dismissing the warning leaves the app
            // running.
            new Handler().postDelayed(() ->
                alert(() -> {}, webViewTooOld), 3000);
            installUpdate = false;
        }

        if (installUpdate) {
            setXWalkUpdateListener(new XWalkUpdateAdapter() {

                @Override
                public void onXWalkUpdateStarted() {
                    throw new RuntimeException();
                }

                @Override
                public void onXWalkUpdateFailed() {
                    // In the store branch a failed update ends the activity once the alert is
                    // closed.
                    alert(() -> finish(), webViewTooOld);
                }
            });
        } else {
            final String xwalkApkUrl = String.format(Locale.ROOT, "https://%s/android/xwalk/%s/%s/XWalkRuntimeLib.apk",
                MainAPI.sideLoadHost(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI, UpdateUtils.buildMode(this));
            setXWalkApkUrl(xwalkApkUrl);

            setXWalkUpdateListener(new XWalkUpdateAdapter() {

                @Override
                public void onXWalkUpdateStarted() {
                    // Progress runs from 0 to 100. Back cancels the dialog and the download, but a
                    // touch outside does not.
                    progress = new ProgressDialog(MainActivity.this);
                    progress.setTitle(getString(R.string.app_name));
                    progress.setMessage("Updating Application Runtime ...");
                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progress.setIndeterminate(false);
                    progress.setProgress(0);
                    progress.setMax(100);
                    progress.setCancelable(true);
                    progress.setCanceledOnTouchOutside(false);
                    progress.setOnCancelListener(dialog -> cancelDownload());
                    progress.show();
                }

                @Override
                public void onXWalkUpdateProgress(int percentage) {
                    progress.setProgress(percentage);
                }

                @Override
                public void onXWalkUpdateFailed() {
                    // The URL is put into the message through the %s, so the user sees which APK
                    // failed; closing the alert finishes the activity.
                    alert(() -> finish(), "Failed to update Application Runtime.\n\n[%s]", xwalkApkUrl);

                }

                @Override
                public void onXWalkUpdateCompleted() {
                    progress.setProgress(100);
                    // Initialization continues only after the runtime download has completed.
                    resumeInitialization();
                }
            });
        }

        // Double-brace initialization builds an anonymous ArrayList subclass holding the plugin
        // classes handed to the bridge.
        init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
            add(DBAPI.class);
            add(DeviceAPI.class);
            add(MainAPI.class);
            add(MediaAPI.class);
            add(NetAPI.class);
            add(TelemetryAPI.class);
        }});

        // The progress dialog is dismissed here if a download created one. The settings object is
        // a WebSettings or an XWalkSettings depending on the engine in use, so both types are
        // tested.
        whenXWalkReady(() -> {
            if (progress != null) progress.dismiss();
            // Enable wide viewport:
            final Object ws = bridge.getWebView().getSettings().getWebSettings();
            if (ws instanceof WebSettings) {
                ((WebSettings) ws).setUseWideViewPort(true);
            } else if (ws instanceof XWalkSettings) {
                ((XWalkSettings) ws).setUseWideViewPort(true);
            }
        });
    }

    /**
     * Lets ActivityUtils handle the result before falling back to the bridge.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ActivityUtils returns true when it consumed the result; only otherwise does the bridge's
        // own handling run.
        if (!ActivityUtils.onActivityResult(TillPlugin.threadPool, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Lets ActivityUtils handle the intent before falling back to the bridge.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // The custom URL scheme comes from a string resource, so changing the scheme means
        // changing that resource.
        if (!ActivityUtils.onNewIntent(TillPlugin.threadPool, getString(R.string.custom_url_scheme), intent, true)) {
            super.onNewIntent(intent);
        }
    }

    /**
     * Lets ActivityUtils handle the permissions request response before falling back to the bridge.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!ActivityUtils.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Any progress dialog is dismissed first so it cannot stay over the alert. msg is a
     * String.format pattern, so a literal % in it must be written as %%.
     */
    private void alert(final Runnable onClose, final String msg, final Object ... args) {
        if (progress != null) progress.dismiss();
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setTitle(getString(R.string.app_name));
        alert.setMessage(String.format(msg, args));
        // The dialog cannot be cancelled, so in practice onClose runs from the OK button; the
        // cancel listener calls the same action.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.setOnCancelListener(dialog -> onClose.run());
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", (dialog, which) -> onClose.run());
        alert.show();
    }
}
