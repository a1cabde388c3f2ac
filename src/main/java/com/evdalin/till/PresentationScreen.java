/*
 * Shows a web page on a second display through a Presentation, using either a system WebView or an
 * XWalkView. The page and the native side exchange JSON messages in both directions through a
 * JavaScript interface named PresentationScreen. Requests from the page are queued for pollRequest
 * and answered with sendResponse. Native requests go out through sendMessage, which registers an
 * id in responseMap and blocks until handleMessage stores the page's reply under that id. Outgoing
 * messages are run on the activity's UI thread, and the web view is destroyed when the screen
 * stops.
 */
package com.evdalin.till;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.getcapacitor.WebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkView;

public class PresentationScreen extends android.app.Presentation {

    /**
     * The id pairs a response with its request, both for requests from the page and for requests
     * from the native side.
     */
    public static class Message {
        public int id;
        public JSONObject payload;

        public Message(int id, JSONObject payload) {
            this.id = id;
            this.payload = payload;
        }
    }

    private final Activity activity;
    private final String displayUrl;
    private final boolean useXWalk;
    private WebView webView;

    /**
     * Filled by handleMessage with requests from the page; pollRequest removes them.
     */
    private final LinkedBlockingQueue<Message> requestQueue = new LinkedBlockingQueue<>();
    /**
     * A key mapped to null marks a request still waiting for its reply. The map also serves as the
     * lock and wait monitor for sendMessage.
     */
    private final HashMap<Integer, Message> responseMap = new HashMap<>();
    /**
     * Starts at 0, so the first request id handed out is 1.
     */
    private final AtomicInteger responseCounter = new AtomicInteger(0);

    public PresentationScreen(Activity activity, Display display, boolean useXWalk, String displayUrl) {
        super(activity, display);
        this.activity = activity;
        this.useXWalk = useXWalk;
        this.displayUrl = displayUrl;
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since webView is null until initWebView builds it.
        initWebView();
        setContentView(webView.getView());
        webView.loadUrl(displayUrl);
    }

    @Override
    protected void onStop() {
        // Setting the field to null makes postMessage drop late messages. It also lets initWebView
        // build a new view if onCreate runs again.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onStop();
    }

    private void initWebView() {
        if (webView == null) {

            // Both branches register the same bridge object; only the view class and the
            // annotation that each engine requires differ.
            if (!useXWalk) {
                webView = new WebView(new android.webkit.WebView(getContext()));
                webView.addJavascriptInterface(new Object() {

                    @android.webkit.JavascriptInterface
                    public void postMessage(boolean isRequest, int id, String payloadStr) throws JSONException {
                        handleMessage(isRequest, new Message(id, new JSONObject(payloadStr)));
                    }

                }, "PresentationScreen");
                ((WebSettings) webView.getSettings().getWebSettings()).setUseWideViewPort(true);
            } else {
                webView = new WebView(new XWalkView(getContext(), activity));
                webView.addJavascriptInterface(new Object() {

                    @org.xwalk.core.JavascriptInterface
                    public void postMessage(boolean isRequest, int id, String payloadStr) throws JSONException {
                        handleMessage(isRequest, new Message(id, new JSONObject(payloadStr)));
                    }

                }, "PresentationScreen");
                ((XWalkSettings) webView.getSettings().getWebSettings()).setUseWideViewPort(true);
            }

            WebView.WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webView.setWebChromeClient(new WebView.WebChromeClient());
            webView.setWebViewClient(new WebView.WebViewClient());
            webView.getView().setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Replies are stored only under ids that are still present, so a reply to a timed-out or
     * unknown request is dropped instead of piling up in the map.
     */
    private void handleMessage(boolean isRequest, Message m) {
        if (isRequest) {
            requestQueue.add(m);
        } else {
            synchronized (responseMap) {
                if (responseMap.containsKey(m.id)) {
                    responseMap.put(m.id, m);
                    responseMap.notifyAll();
                }
            }
        }
    }

    /**
     * The deadline is fixed before the lock is taken. wait releases responseMap, which lets
     * handleMessage store the reply and notify. With a timeout of 500, the loop waits at most the
     * time left until now+500. The finally block removes the id whether the call was answered,
     * timed out or interrupted.
     */
    public JSONObject sendMessage(JSONObject payload, final int timeoutMillis) throws InterruptedException, TimeoutException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (responseMap) {
            int requestId = responseCounter.incrementAndGet();
            try {
                responseMap.put(requestId, null);
                postMessage(true, requestId, payload);
                Message response;
                while ((response = responseMap.get(requestId)) == null) {
                    // Once the deadline has been reached the wait time is made negative (a wait
                    // of 0 would have no end), wait throws IllegalArgumentException, and that is
                    // reported as a timeout.
                    long remaining = deadline - System.currentTimeMillis();
                    responseMap.wait(remaining > 0 ? remaining : -1);
                }
                return response.payload;
            } catch (IllegalArgumentException ex) {
                throw new TimeoutException();
            } finally {
                responseMap.remove(requestId);
            }
        }
    }

    /**
     * Returns null when no request from the page arrives within the timeout.
     */
    public Message pollRequest(int timeoutMillis) throws InterruptedException {
        return requestQueue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void sendResponse(final int requestId, JSONObject payload) {
        // The reply reuses the request's id so the page can match it to the request it sent.
        postMessage(false, requestId, payload);
    }

    private void postMessage(final boolean isRequest, final int requestId, final JSONObject payload) {
        activity.runOnUiThread(() -> {
            // A screen that has stopped has no view, and the message is dropped.
            if (webView == null) return;
            // JSONObject.quote turns the serialized payload into a JavaScript string literal, so
            // the page receives text to parse. For example, {"a":1} arrives as "{\"a\":1}".
            webView.evaluateJavascript(String.format(Locale.ROOT,
                "PresentationScreen.handleMessage(%s, %d, %s);", isRequest, requestId, JSONObject.quote(payload.toString())), null);
        });
    }
}
