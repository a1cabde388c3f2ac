/*
 * Stand-in for the bridge library that the till was built on (a Capacitor fork with XWalk, which
 * no registry serves), a host framework: a call from the web app to a plugin method; it is answered once.
 * Only the members that the till calls.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    final String pluginId, methodName, callbackId;
    private final JSONObject options;

    PluginCall(Bridge bridge, String pluginId, String callbackId, String methodName, JSONObject options) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.options = options;
    }

    public String getString(String name) {
        return options.isNull(name) ? null : options.optString(name);
    }

    public JSONArray getArray(String name) {
        JSONArray array = options.optJSONArray(name);
        return array != null ? array : new JSONArray();
    }

    public void successCallback(PluginResult result) {
        bridge.answer(this, result.data, null);
    }

    public void errorCallback(String message) {
        bridge.answer(this, null, message);
    }
}
