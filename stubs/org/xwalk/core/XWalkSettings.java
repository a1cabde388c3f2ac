/*
 * Stand-in for the Crosswalk (XWalk) web runtime, which no registry serves: a view's settings.
 * Only the members that the till calls; they are kept, there is no engine to apply them.
 */
package org.xwalk.core;

public class XWalkSettings {
    private boolean useWideViewPort, javaScriptEnabled, domStorageEnabled, geolocationEnabled, databaseEnabled;
    private boolean mediaPlaybackRequiresUserGesture = true, javaScriptCanOpenWindowsAutomatically;

    public void setUseWideViewPort(boolean use) { useWideViewPort = use; }
    public boolean getUseWideViewPort() { return useWideViewPort; }
    public void setJavaScriptEnabled(boolean flag) { javaScriptEnabled = flag; }
    public void setDomStorageEnabled(boolean flag) { domStorageEnabled = flag; }
    public void setGeolocationEnabled(boolean flag) { geolocationEnabled = flag; }
    public void setDatabaseEnabled(boolean flag) { databaseEnabled = flag; }
    public void setMediaPlaybackRequiresUserGesture(boolean require) { mediaPlaybackRequiresUserGesture = require; }
    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) { javaScriptCanOpenWindowsAutomatically = flag; }
}
