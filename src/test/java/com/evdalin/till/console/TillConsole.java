package com.evdalin.till.console;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Runs ./till on lines, in the test's network namespace, and gives back its output lines. */
public class TillConsole {
    public static List<JSONObject> run(String... lines) throws IOException, InterruptedException, JSONException {
        File file = File.createTempFile("run", ".till");
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        File errors = new File("target/till-" + file.getName() + ".err");
        ProcessBuilder pb = new ProcessBuilder(new File("till").getAbsolutePath(), file.getPath()).redirectError(errors);
        pb.environment().put("TILL_SHARED_NET", "1");
        pb.environment().put("TILL_CLASSPATH", System.getProperty("java.class.path"));
        Process p = pb.start();
        List<JSONObject> out = new ArrayList<>();
        for (String line : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"))
            if (!line.isEmpty())
                out.add(new JSONObject(line));
        if (p.waitFor() != 0)
            throw new IOException("till failed, see " + errors);
        return out;
    }

    /** The value that a call's plugin result carries, failing on an error result. */
    public static Object value(JSONObject answer) throws JSONException {
        JSONObject result = answer.getJSONObject("result");
        if (!result.getBoolean("success"))
            throw new AssertionError("Call failed: " + answer);
        return result.get("value");
    }
}
