/*
 * Stand-in for the bridge library that the till was built on (a Capacitor fork with XWalk, which
 * no registry serves), a host framework: the web view that the pages run in: a system WebView or an XWalkView behind one interface.
 * Only the members that the till calls.
 */
package com.getcapacitor;

import android.view.View;
import android.webkit.ValueCallback;

import org.xwalk.core.XWalkView;

public class WebView {
    private final android.webkit.WebView systemView;
    private final XWalkView xwalkView;

    public WebView(android.webkit.WebView view) {
        systemView = view;
        xwalkView = null;
    }

    public WebView(XWalkView view) {
        systemView = null;
        xwalkView = view;
    }

    public View getView() {
        return systemView != null ? systemView : xwalkView;
    }

    public void addJavascriptInterface(Object object, String name) {
        if (systemView != null) systemView.addJavascriptInterface(object, name);
        else xwalkView.addJavascriptInterface(object, name);
    }

    public void loadUrl(String url) {
        if (systemView != null) systemView.loadUrl(url);
        else xwalkView.loadUrl(url);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (systemView != null) systemView.evaluateJavascript(script, callback);
        else xwalkView.evaluateJavascript(script, callback);
    }

    public void destroy() {
        if (systemView != null) systemView.destroy();
        else xwalkView.onDestroy();
    }

    public WebSettings getSettings() {
        return new WebSettings();
    }

    public void setWebChromeClient(WebChromeClient client) {
        if (systemView != null) systemView.setWebChromeClient(new android.webkit.WebChromeClient());
    }

    public void setWebViewClient(WebViewClient client) {
        if (systemView != null) systemView.setWebViewClient(new android.webkit.WebViewClient());
    }

    /** The runtime's default handling of the page's dialogs and progress. */
    public static class WebChromeClient {
    }

    /** The runtime's default handling of the page's navigation. */
    public static class WebViewClient {
    }

    /** The settings of either runtime. */
    public class WebSettings {
        /** An android.webkit.WebSettings or an XWalkSettings. */
        public Object getWebSettings() {
            return systemView != null ? systemView.getSettings() : xwalkView.getSettings();
        }

        public void setJavaScriptEnabled(boolean flag) {
            if (systemView != null) systemView.getSettings().setJavaScriptEnabled(flag);
            else xwalkView.getSettings().setJavaScriptEnabled(flag);
        }

        public void setDomStorageEnabled(boolean flag) {
            if (systemView != null) systemView.getSettings().setDomStorageEnabled(flag);
            else xwalkView.getSettings().setDomStorageEnabled(flag);
        }

        public void setGeolocationEnabled(boolean flag) {
            if (systemView != null) systemView.getSettings().setGeolocationEnabled(flag);
            else xwalkView.getSettings().setGeolocationEnabled(flag);
        }

        public void setDatabaseEnabled(boolean flag) {
            if (systemView != null) systemView.getSettings().setDatabaseEnabled(flag);
            else xwalkView.getSettings().setDatabaseEnabled(flag);
        }

        public void setMediaPlaybackRequiresUserGesture(boolean require) {
            if (systemView != null) systemView.getSettings().setMediaPlaybackRequiresUserGesture(require);
            else xwalkView.getSettings().setMediaPlaybackRequiresUserGesture(require);
        }

        public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
            if (systemView != null) systemView.getSettings().setJavaScriptCanOpenWindowsAutomatically(flag);
            else xwalkView.getSettings().setJavaScriptCanOpenWindowsAutomatically(flag);
        }
    }
}
