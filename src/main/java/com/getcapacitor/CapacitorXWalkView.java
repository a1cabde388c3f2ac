package com.getcapacitor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.xwalk.core.XWalkView;

public class CapacitorXWalkView extends XWalkView {
    private BaseInputConnection capInputConnection;

    public CapacitorXWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Config is reread from assets on every call, so the flag is checked each time the
        // keyboard connects.
        CapConfig config = new CapConfig(getContext().getAssets(), null);

        // When input capture is enabled, a plain input connection is used instead of the web view's own.
        if (config.getBoolean("android.captureInput", false)) {
            // The connection is created once and reused for every later call on this view.
            if (capInputConnection == null) {
                capInputConnection = new BaseInputConnection(this, false);
            }

            return capInputConnection;
        }

        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // if the back button is pressed, return false so we get it on the WebView
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Returning false leaves the back key unhandled here, so it never reaches the
            // XWalkView's own handling.
            return false;
        }
        // here you get the rest of the events
        return super.dispatchKeyEvent(event);
    }
}
