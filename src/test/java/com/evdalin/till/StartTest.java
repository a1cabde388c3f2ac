/*
 * Starts the app twice through TillConsole.run, each run a script of host steps and plugin calls
 * whose outputs come back in the same order. The first run checks the system WebView, DBAPI's
 * function list, the error for an unknown method and that each of the other plugins answers
 * _functions. The second run reports an old WebView version before look and expects
 * CapacitorXWalkView instead.
 */
package com.evdalin.till;

import static org.junit.Assert.*;

import com.evdalin.till.console.TillConsole;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest {

    @Test
    public void appComesUpWithItsPluginsOnTheSystemWebViewOrOnXWalkWhenItIsOld() throws Exception {
        List<JSONObject> out = TillConsole.run(
                "{\"host\":\"install\"}",
                "{\"host\":\"look\"}",
                "{\"call\":\"DBAPI._functions\",\"args\":[]}",
                "{\"call\":\"DBAPI.nope\",\"args\":[]}",
                "{\"call\":\"DeviceAPI._functions\"}", "{\"call\":\"MainAPI._functions\"}", "{\"call\":\"MediaAPI._functions\"}",
                "{\"call\":\"NetAPI._functions\"}", "{\"call\":\"TelemetryAPI._functions\"}");
        // out lines up with the script, so index 1 is the look step.
        JSONObject look = out.get(1).getJSONObject("result");
        assertEquals("WebView", look.getString("view"));
        assertTrue(look.getBoolean("wideViewPort"));
        String functions = TillConsole.value(out.get(2)).toString();
        assertTrue(functions, functions.contains("\"open\"") && functions.contains("\"query\"") && functions.contains("\"close\""));
        assertEquals("Method nope not found in DBAPI", out.get(3).getString("error"));
        // subList(4, 9) covers the five _functions calls that follow DBAPI.nope.
        for (JSONObject plugin : out.subList(4, 9))
            assertTrue(plugin.toString(), TillConsole.value(plugin).toString().contains("_functions"));

        out = TillConsole.run("{\"host\":\"install\"}", "{\"host\":\"webview-version\",\"version\":\"52.0.2743.98\"}", "{\"host\":\"look\"}",
                "{\"call\":\"DBAPI.open\"}");
        // Index 2 here, because the version step comes before look.
        look = out.get(2).getJSONObject("result");
        assertEquals("CapacitorXWalkView", look.getString("view"));
        assertTrue(look.getBoolean("wideViewPort"));
        assertEquals(1, TillConsole.value(out.get(3)));
    }
}
