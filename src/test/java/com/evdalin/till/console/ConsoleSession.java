/*
 * Runs the console's file inside Robolectric as a single JUnit test. Each non-blank line that is
 * not a # comment is a JSON object. run sends it to HostActions when it has a host key and to call
 * otherwise, then prints one JSON answer line. call posts the request to the web view's
 * androidBridge, then pumps the main looper until the reply script for that callback id appears.
 * The activity is built on first need and shared with the host actions through controller and
 * activity().
 */
package com.evdalin.till.console;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.evdalin.till.MainActivity;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.xwalk.core.XWalkView;

/** One run of the console over the lines of its file, inside Robolectric. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = { UsbHost.Manager.class, UsbHost.Connection.class, Screens.Speaker.class, Bluetooth.Device.class })
public class ConsoleSession {
    // Writes to the real standard output descriptor, since Console points System.out at standard
    // error; autoflush sends each answer line at once.
    private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    ActivityController<MainActivity> controller;
    private int callbackId;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Every media source the player opens reports a duration of 1000 ms and is prepared
        // without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        // Read as it comes, so that FILE may also be a pipe that a program writes as it goes.
        java.io.BufferedReader lines = Files.newBufferedReader(Paths.get(System.getProperty("till.file")), StandardCharsets.UTF_8);
        for (String line; (line = lines.readLine()) != null;) {
            String trimmed = line.trim();
            // Skipped lines give no answer line, so answers count only the processed lines.
            if (trimmed.isEmpty() || trimmed.startsWith("#"))
                continue;
            // Parsing is outside the try, so a line that is not JSON ends the run.
            JSONObject in = new JSONObject(trimmed);
            JSONObject answer;
            try {
                answer = in.has("host") ? HostActions.run(this, in) : call(in);
            } catch (Exception e) {
                // Exceptions from the reflective postMessage come wrapped in
                // InvocationTargetException, so the wrapped one is reported.
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                cause.printStackTrace();
                answer = new JSONObject().put(in.has("host") ? "host" : "call", in.has("host") ? in.get("host") : in.get("call"))
                        .put("error", String.valueOf(cause.getMessage()));
            }
            out.println(answer.toString());
        }
        out.flush();
    }

    /** The activity, started as Android starts it when the first call needs it. */
    MainActivity activity() {
        if (controller == null)
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Lets the main thread run what was posted to it, for a while. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Hands {func, args} to the plugin's execute through the bridge, as the page's script does. */
    private JSONObject call(JSONObject in) throws Exception {
        String name = in.getString("call");
        // A name without a dot makes substring throw, which run turns into an error answer.
        int dot = name.indexOf('.');
        View view = ((android.view.ViewGroup) activity().findViewById(android.R.id.content)).getChildAt(0);
        // Callback ids run 1, 2, 3 in call order for the whole run and mark which reply belongs to
        // this call.
        String id = Integer.toString(++callbackId);
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", name.substring(0, dot)).put("methodName", "execute")
                .put("options", new JSONObject().put("func", name.substring(dot + 1)).put("args", in.optJSONArray("args") != null ? in.getJSONArray("args") : new JSONArray()));
        Object bridge = view instanceof XWalkView ? ((XWalkView) view).getJavascriptInterface("androidBridge")
                : shadowOf((android.webkit.WebView) view).getJavascriptInterface("androidBridge");
        java.lang.reflect.Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        // setAccessible lets invoke reach the method even if the bridge's class is not public.
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, message.toString());

        String marker = "\"callbackId\":\"" + id + "\"";
        // Waits up to till.callTimeout milliseconds, 600000 by default.
        long end = System.currentTimeMillis() + Long.getLong("till.callTimeout", 600_000);
        while (System.currentTimeMillis() < end) {
            idle(10);
            Screens.tick();
            // Each pass checks only the script evaluated most recently.
            String script = view instanceof XWalkView ? last(((XWalkView) view).getEvaluatedJavascript())
                    : shadowOf((android.webkit.WebView) view).getLastEvaluatedJavascript();
            if (script != null && script.contains(marker)) {
                // The reply object is the text between the first ( and the last ). For example,
                // f({"callbackId":"3","success":true,"data":1}) gives an object whose data, 1,
                // becomes the result.
                JSONObject result = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                return result.getBoolean("success") ? new JSONObject().put("call", name).put("result", result.get("data"))
                        : new JSONObject().put("call", name).put("error", result.getJSONObject("error").getString("message"));
            }
            Thread.sleep(5);
        }
        // No reply within the time limit gives an error answer, not an exception.
        return new JSONObject().put("call", name).put("error", "No answer");
    }

    private static String last(List<String> scripts) {
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }
}
