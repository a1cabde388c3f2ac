/*
 * Stand-in for the bridge library that the till was built on (a Capacitor fork with XWalk, which
 * no registry serves), a host framework: the app's bridge settings, read from capacitor.config.json in the assets.
 * Only the members that the till calls.
 */
package com.getcapacitor;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class CapConfig {
    private final JSONObject config;

    /** The given settings, or those of the assets' capacitor.config.json (none if it is absent). */
    public CapConfig(AssetManager assets, JSONObject config) {
        this.config = config != null ? config : read(assets);
    }

    private static JSONObject read(AssetManager assets) {
        try (InputStream in = assets.open("capacitor.config.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    /** The value at a dotted key such as "android.captureInput", or the default. */
    public boolean getBoolean(String key, boolean defaultValue) {
        JSONObject node = config;
        String[] path = key.split("\\.");
        for (int i = 0; i < path.length - 1 && node != null; i++)
            node = node.optJSONObject(path[i]);
        return node != null && node.has(path[path.length - 1]) ? node.optBoolean(path[path.length - 1], defaultValue) : defaultValue;
    }
}
