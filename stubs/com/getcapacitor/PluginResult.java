/*
 * Stand-in for the bridge library that the till was built on (a Capacitor fork with XWalk, which
 * no registry serves), a host framework: the data that a plugin call answers with.
 * Only the members that the till calls.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginResult {
    final JSONObject data = new JSONObject();

    public PluginResult put(String name, Object value) {
        try {
            data.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return this;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
