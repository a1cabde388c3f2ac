package com.evdalin.till.console;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The web app's part in a card transaction: trigger it, then poll and answer until it ends. */
public class Ecr {
    /** What the terminal sent during the transaction, as [tag, properties, id] arrays. */
    public final List<JSONArray> requests = new ArrayList<>();
    public boolean success;
    private final TillConsole console;
    private final String connection;

    /** Triggers the transaction. */
    public Ecr(TillConsole console, String connection, JSONObject trigger) throws IOException, JSONException {
        this.console = console;
        this.connection = connection;
        // The terminal must acknowledge the trigger with "ack" as the first element, or the
        // transaction is treated as refused.
        JSONArray ack = (JSONArray) console.value(call("executeCommand", connection, "term-trigger", trigger, 5000));
        if (!ack.getString(0).equals("ack"))
            throw new AssertionError("Trigger refused: " + ack);
    }

    /** Polls what the terminal sends, acknowledging its requests, until the transaction ends. */
    public Ecr end() throws IOException, JSONException {
        // Gives up after 120 s in all. Each poll waits at most 2 s.
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end;) {
            Object polled = console.value(call("pollRequest", connection, 2000));
            // JSON null means nothing arrived during this poll.
            if (polled == JSONObject.NULL)
                continue;
            JSONArray request = (JSONArray) polled;
            requests.add(request);
            // Events are not answered. Every other request is finished as successful by its id at
            // index 2, with empty properties.
            if (!request.getString(0).equals("term-event"))
                console.value(call("finishRequest", connection, request.getInt(2), true, new JSONObject()));
            // A missing state reads as "", which matches neither end state.
            String state = request.getJSONObject(1).optString("term-tx-state");
            if (state.equals("success") || state.equals("failure")) {
                success = state.equals("success");
                return this;
            }
        }
        throw new AssertionError("No end of transaction in " + requests);
    }

    /** The properties of the first request with this tag, or null. */
    public JSONObject first(String tag) throws JSONException {
        for (JSONArray r : requests)
            if (r.getString(0).equals(tag))
                return r.getJSONObject(1);
        return null;
    }

    /** Whether the terminal showed this dialog. */
    public boolean showed(String dialog) throws JSONException {
        for (JSONArray r : requests)
            if (dialog.equals(r.getJSONObject(1).optString("term-ui-dialog")))
                return true;
        return false;
    }

    /** A DeviceAPI call line. */
    public static String call(String function, Object... args) throws JSONException {
        // Function names are prefixed with "DeviceAPI."
        return new JSONObject().put("call", "DeviceAPI." + function).put("args", new JSONArray(args)).toString();
    }
}
