/*
 * Stand-in for the bridge library that the till was built on (a Capacitor fork with XWalk, which
 * no registry serves), a host framework: the base of a plugin.
 * Only the members that the till calls.
 */
package com.getcapacitor;

import android.app.Activity;

public class Plugin {
    protected Bridge bridge;

    /** Called once the plugin is registered with the bridge. */
    public void load() {
    }

    public Activity getActivity() {
        return bridge.activity;
    }

    protected void handleOnPause() {
    }

    protected void handleOnResume() {
    }

    protected void handleOnStop() {
    }
}
