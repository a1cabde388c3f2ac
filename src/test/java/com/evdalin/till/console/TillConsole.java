package com.evdalin.till.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs ./till in the test's network namespace on a pipe, so that a test plays the web app line by
 * line: each line sent gives back the console's answer to it.
 */
public class TillConsole implements AutoCloseable {
    private final Process process;
    private final OutputStream in;
    private final BufferedReader out;
    private final File errors;

    public TillConsole() throws IOException, InterruptedException {
        // createTempFile reserves a unique name. Deleting the file frees the path so mkfifo can
        // create the pipe there.
        File fifo = File.createTempFile("run", ".till");
        fifo.delete();
        if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0)
            throw new IOException("mkfifo " + fifo);
        // Named after the pipe, so consoles running side by side write separate error files.
        errors = new File("target/till-" + fifo.getName() + ".err");
        ProcessBuilder pb = new ProcessBuilder(new File("till").getAbsolutePath(), fifo.getPath()).redirectError(errors);
        pb.environment().put("TILL_SHARED_NET", "1");
        // The console gets the test's classpath, so it can load these classes.
        pb.environment().put("TILL_CLASSPATH", System.getProperty("java.class.path"));
        process = pb.start();
        in = open(fifo);
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /** Opens the pipe for writing once the console opens it for reading, unless the console ends. */
    private OutputStream open(File fifo) throws IOException, InterruptedException {
        // The open runs on its own thread, so this one can notice the console exiting in the
        // meantime.
        java.util.concurrent.FutureTask<OutputStream> opening = new java.util.concurrent.FutureTask<>(() -> new FileOutputStream(fifo));
        new Thread(opening).start();
        while (true)
            try {
                return opening.get(1, java.util.concurrent.TimeUnit.SECONDS);
            } catch (java.util.concurrent.TimeoutException e) {
                if (!process.isAlive()) {
                    // Opening the reading end unblocks the pending open for writing, so that
                    // thread ends.
                    new java.io.FileInputStream(fifo).close(); // lets the opening end
                    throw new IOException("till ended before it read its input, see " + errors);
                }
            } catch (java.util.concurrent.ExecutionException e) {
                throw new IOException(e.getCause());
            }
    }

    /** Sends a line and gives back the console's answer. */
    public JSONObject send(String line) throws IOException, JSONException {
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        // Exactly one answer line is read per line sent. Any other count puts later answers out of
        // step.
        String answer = out.readLine();
        if (answer == null)
            throw new IOException("till ended, see " + errors);
        return new JSONObject(answer);
    }

    /** Sends a call and gives back the value of a successful plugin result. */
    public Object value(String line) throws IOException, JSONException {
        return value(send(line));
    }

    @Override
    public void close() throws IOException, InterruptedException {
        // Closing the pipe gives the console end of input. A nonzero exit then fails.
        in.close();
        if (process.waitFor() != 0)
            throw new IOException("till failed, see " + errors);
    }

    /**
     * A console whose app is installed on the device till-0042, has had these host lines (or, with
     * none, a device of another maker) and has started its comm server.
     */
    public static TillConsole withCommServer(String... before) throws IOException, InterruptedException, JSONException {
        TillConsole console = new TillConsole();
        console.send("{\"host\":\"install\"}");
        console.send("{\"host\":\"device\",\"id\":\"till-0042\"}");
        for (String line : before)
            console.send(line);
        // Throws AssertionError if starting the comm server fails.
        console.value("{\"call\":\"DeviceAPI.startCommServer\",\"args\":[]}");
        return console;
    }

    /** Runs the lines and gives back the answers. */
    public static java.util.List<JSONObject> run(String... lines) throws IOException, InterruptedException, JSONException {
        java.util.List<JSONObject> answers = new java.util.ArrayList<>();
        // The console is closed even when a send throws, and a nonzero exit throws too.
        try (TillConsole console = new TillConsole()) {
            for (String line : lines)
                answers.add(console.send(line));
        }
        return answers;
    }

    /** The value that a call's plugin result carries, failing on an error result. */
    public static Object value(JSONObject answer) throws JSONException {
        JSONObject result = answer.getJSONObject("result");
        if (!result.getBoolean("success"))
            throw new AssertionError("Call failed: " + answer);
        return result.get("value");
    }
}
