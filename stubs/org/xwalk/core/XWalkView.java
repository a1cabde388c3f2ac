/*
 * Stand-in for the Crosswalk (XWalk) web runtime, a browser engine that no registry serves: the
 * web view. It renders nothing; it keeps what the app gives it (the page it loads, the objects it
 * exposes to the page, the scripts it runs), so that the console can play the page.
 */
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XWalkView extends FrameLayout {
    private final XWalkSettings settings = new XWalkSettings();
    private final Map<String, Object> javascriptInterfaces = new HashMap<>();
    private final List<String> evaluated = new ArrayList<>();
    private String url;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XWalkView(Context context, Activity activity) {
        super(context);
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    /** The object that the page sees under this name. */
    public Object getJavascriptInterface(String name) {
        return javascriptInterfaces.get(name);
    }

    public void loadUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The script never runs; the callback gets null at once, where Crosswalk passes the script's
     * result.
     */
    public synchronized void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluated.add(script);
        if (callback != null)
            callback.onReceiveValue(null);
    }

    /** The scripts run in the page so far, oldest first. */
    public synchronized List<String> getEvaluatedJavascript() {
        return new ArrayList<>(evaluated);
    }

    public void onDestroy() {
        javascriptInterfaces.clear();
        url = null;
    }
}
