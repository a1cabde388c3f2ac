/*
 * Stand-in for the bridge library that the till was built on (a Capacitor fork with XWalk, which
 * no registry serves), a host framework: the bridge between the web app and the plugins. The page posts a call as JSON to the object "androidBridge" ({callbackId, pluginId, methodName, options}); the bridge runs the plugin's @PluginMethod on its plugin thread and answers the page with window.Capacitor.fromNative({callbackId, pluginId, methodName, success, data | error}).
 * Only the members that the till calls.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bridge {
    private static final Logger logger = LoggerFactory.getLogger(Bridge.class);

    final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final ExecutorService pluginThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "CapacitorPlugins"));
    private final Handler main = new Handler(Looper.getMainLooper());

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> c : pluginClasses)
            try {
                Plugin plugin = c.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(c.getSimpleName(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create plugin " + c.getName(), e);
            }
        plugins.values().forEach(Plugin::load);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            @org.xwalk.core.JavascriptInterface
            public void postMessage(String message) {
                call(message);
            }
        }, "androidBridge");
    }

    public WebView getWebView() {
        return webView;
    }

    /** The registered plugin of that name. */
    public Plugin getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    void forEachPlugin(java.util.function.Consumer<Plugin> action) {
        plugins.values().forEach(action);
    }

    private void call(String message) {
        try {
            JSONObject m = new JSONObject(message);
            PluginCall call = new PluginCall(this, m.getString("pluginId"), m.getString("callbackId"), m.getString("methodName"),
                    m.optJSONObject("options") != null ? m.getJSONObject("options") : new JSONObject());
            Plugin plugin = plugins.get(call.pluginId);
            if (plugin == null) {
                call.errorCallback("Plugin " + call.pluginId + " does not exist");
                return;
            }
            Method method = null;
            for (Method candidate : plugin.getClass().getMethods())
                if (candidate.getName().equals(call.methodName) && candidate.isAnnotationPresent(PluginMethod.class))
                    method = candidate;
            if (method == null) {
                call.errorCallback("No method " + call.methodName + " in plugin " + call.pluginId);
                return;
            }
            logger.debug("Calling {}.{}", call.pluginId, call.methodName);
            Method target = method;
            pluginThread.execute(() -> {
                try {
                    target.invoke(plugin, call);
                } catch (InvocationTargetException e) {
                    logger.error("{}.{} failed", call.pluginId, call.methodName, e.getCause());
                    call.errorCallback(String.valueOf(e.getCause().getMessage()));
                } catch (IllegalAccessException e) {
                    call.errorCallback(e.getMessage());
                }
            });
        } catch (JSONException e) {
            logger.error("Bad message from the web app: {}", message, e);
        }
    }

    void answer(PluginCall call, JSONObject data, String error) {
        try {
            JSONObject result = new JSONObject().put("callbackId", call.callbackId).put("pluginId", call.pluginId)
                    .put("methodName", call.methodName).put("success", error == null);
            if (error == null) result.put("data", data);
            else result.put("error", new JSONObject().put("message", error));
            String script = "window.Capacitor.fromNative(" + result + ")";
            main.post(() -> webView.evaluateJavascript(script, null));
        } catch (JSONException e) {
            logger.error("Cannot answer {}", call.methodName, e);
        }
    }
}
