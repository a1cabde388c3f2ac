/*
 * Stand-in for the bridge library that the till was built on (a Capacitor fork with XWalk, which
 * no registry serves), a host framework: the activity that hosts the web app. It shows the web
 * app in the system WebView, or in XWalk when told to (a CapacitorXWalkView), makes the Bridge
 * with the plugins and tells them of pause, resume and stop. The XWalk runtime stand-in is
 * always in place, so no runtime download starts and whenXWalkReady runs its task at once.
 * Only the members that the till calls.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private boolean useXWalk;
    private String xwalkApkUrl;
    private XWalkUpdateAdapter xwalkUpdateListener;

    /** What the app hears of an XWalk runtime download. */
    public static abstract class XWalkUpdateAdapter {
        public void onXWalkUpdateStarted() {}
        public void onXWalkUpdateProgress(int percentage) {}
        public void onXWalkUpdateFailed() {}
        public void onXWalkUpdateCompleted() {}
    }

    /** Whether the installed system WebView's version is below this one (dotted numbers). */
    protected boolean isSystemWebViewOlderThan(String version) {
        PackageInfo webView = android.webkit.WebView.getCurrentWebViewPackage();
        if (webView == null || webView.versionName == null)
            return false;
        String[] installed = webView.versionName.split("\\."), wanted = version.split("\\.");
        for (int i = 0; i < Math.max(installed.length, wanted.length); i++) {
            long a = i < installed.length ? parse(installed[i]) : 0, b = i < wanted.length ? parse(wanted[i]) : 0;
            if (a != b)
                return a < b;
        }
        return false;
    }

    private static long parse(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    protected void useXWalk(boolean use) {
        useXWalk = use;
    }

    protected void setXWalkApkUrl(String url) {
        xwalkApkUrl = url;
    }

    protected void setXWalkUpdateListener(XWalkUpdateAdapter listener) {
        xwalkUpdateListener = listener;
    }

    /** Runs the task once the chosen runtime is ready; both are, here. */
    protected void whenXWalkReady(Runnable task) {
        task.run();
    }

    protected void cancelDownload() {
    }

    protected void resumeInitialization() {
    }

    /** Makes the web view and the bridge with these plugins, and shows the web app. */
    protected void init(Bundle savedInstanceState, List<Class<? extends Plugin>> plugins) {
        WebView webView = useXWalk ? new WebView(new CapacitorXWalkView(this, null)) : new WebView(new android.webkit.WebView(this));
        WebView.WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        setContentView(webView.getView());
        bridge = new Bridge(this, webView, new ArrayList<>(plugins));
        webView.loadUrl("file:///android_asset/public/index.html");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bridge != null) bridge.forEachPlugin(Plugin::handleOnPause);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bridge != null) bridge.forEachPlugin(Plugin::handleOnResume);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bridge != null) bridge.forEachPlugin(Plugin::handleOnStop);
    }
}
