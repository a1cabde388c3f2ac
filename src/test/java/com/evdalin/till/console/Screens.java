package com.evdalin.till.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.core.SimulatedCamera;

import com.evdalin.till.PresentationScreen;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the console shows and plays: a second display for presentations and the page on it, the
 * scene in front of the camera, the speaker.
 */
class Screens {
    /**
     * Group 1 is the message ID of a request that the till ran as script in the page.
     */
    private static final Pattern REQUEST = Pattern.compile("PresentationScreen\\.handleMessage\\(true, (\\d+), ");
    private static JSONObject pageAnswer;
    /**
     * The highest request ID answered so far. The last evaluated script stays the same between
     * ticks, so only a higher ID gets an answer. This is static and never reset here.
     */
    private static int answered;

    /** Adds an external display for presentations; gives its ID. */
    static int addPresentationDisplay() {
        int id = ShadowDisplayManager.addDisplay("w1280dp-h800dp", Display.TYPE_EXTERNAL);
        DisplayManager dm = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        shadowOf(dm.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        return id;
    }

    static PresentationScreen presentation() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, and only while it is showing and is a
        // PresentationScreen.
        return d instanceof PresentationScreen && d.isShowing() ? (PresentationScreen) d : null;
    }

    private static android.webkit.WebView page() {
        PresentationScreen p = presentation();
        // Null when there is no presentation or its web view is not an android WebView.
        View v = p == null || p.getWebView() == null ? null : p.getWebView().getView();
        return v instanceof android.webkit.WebView ? (android.webkit.WebView) v : null;
    }

    /** The page on the presentation screen: its URL and the last script run in it. */
    static JSONObject pageState() throws JSONException {
        android.webkit.WebView page = page();
        if (page == null)
            return null;
        return new JSONObject().put("url", shadowOf(page).getLastLoadedUrl()).put("display", presentation().getDisplay().getDisplayId())
                .put("evaluated", String.valueOf(shadowOf(page).getLastEvaluatedJavascript()));
    }

    /** From now on the page answers the till's messages with this (null: it does not answer). */
    static void answerWith(JSONObject answer) {
        pageAnswer = answer;
    }

    /** The page posts a message to the till through its PresentationScreen interface. */
    static void post(boolean isRequest, int id, JSONObject payload) throws Exception {
        Object bridge = shadowOf(page()).getJavascriptInterface("PresentationScreen");
        Method postMessage = bridge.getClass().getMethod("postMessage", boolean.class, int.class, String.class);
        // Lets the method be invoked even when the bridge class is not public.
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, isRequest, id, payload.toString());
    }

    /** The page's part while the console waits: answer a message that the till sent it. */
    static void tick() throws Exception {
        android.webkit.WebView page = page();
        // With no page or no answer set, the till's requests stay unanswered.
        if (page == null || pageAnswer == null)
            return;
        Matcher m = REQUEST.matcher(String.valueOf(shadowOf(page).getLastEvaluatedJavascript()));
        // Only the first request found in the last evaluated script is considered.
        if (m.find() && Integer.parseInt(m.group(1)) > answered) {
            answered = Integer.parseInt(m.group(1));
            post(false, answered, pageAnswer);
        }
    }

    /** Puts the image in this file in front of the camera. */
    static String scene(String file) throws java.io.IOException {
        byte[] image = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file));
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        // decodeByteArray gives null for bytes that are not a decodable image.
        if (bitmap == null)
            throw new IllegalArgumentException("No image in " + file);
        SimulatedCamera.setScene(bitmap);
        // The size as width by height, e.g. "640x480".
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** The views over the web view (the code scanner's viewfinder): their place and size. */
    static JSONArray overlays(ViewGroup content) throws JSONException {
        JSONArray overlays = new JSONArray();
        // Starts at 1 because child 0 is the web view and the rest are overlays.
        for (int i = 1; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // Translation is truncated to int. Width and height are the layout params, so they can
            // be MATCH_PARENT (-1) or WRAP_CONTENT (-2) rather than pixels.
            overlays.put(new JSONObject().put("x", (int) v.getTranslationX()).put("y", (int) v.getTranslationY())
                    .put("w", v.getLayoutParams().width).put("h", v.getLayoutParams().height));
        }
        return overlays;
    }

    /** The speaker: the media player that last started, and what it plays. */
    @Implements(MediaPlayer.class)
    public static class Speaker extends ShadowMediaPlayer {
        static Speaker playing;

        @Implementation
        @Override
        protected void start() {
            super.start();
            // Recorded after super.start, so a start that throws does not become the playing one.
            playing = this;
        }

        static JSONObject state() throws JSONException {
            Speaker s = playing;
            if (s == null)
                return null;
            // The data source's value is read reflectively from its "dataSource" field.
            return new JSONObject().put("state", s.getState().toString())
                    .put("source", org.robolectric.util.ReflectionHelpers.getField(s.getDataSource(), "dataSource").toString());
        }
    }
}
