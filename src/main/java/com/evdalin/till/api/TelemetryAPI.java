package com.evdalin.till.api;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.PluginCall;
import com.evdalin.android.SysLogger;
import com.evdalin.till.MainActivity;

import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Interface for calling logging API functions from JS code */
@NativePlugin public class TelemetryAPI extends TillPlugin {
    /**
     * Only this class's own log calls go through this logger; the syslog forwarder is started
     * separately in load().
     */
    private static final Logger logger = LoggerFactory.getLogger(TelemetryAPI.class);

    private static SysLogger syslogger;
    private static boolean verboseLogging = false;

    @Override public void load() {
        super.load();
        try {
            // The forwarder is static and shared by all plugin instances, so a reload does not
            // start a second one.
            if (syslogger == null) {
                syslogger = new SysLogger(MainAPI.buildProperty("device-id"), "Till/Android",
                                          InetSocketAddress.createUnresolved("log.till-vendor.example", 53514));
                syslogger.start(new String[0], MainActivity.initDate, threadPool);
            }
        } catch (Exception e) {
            // A failure here leaves syslogger null; verboseLogging then only keeps the setting.
            logger.error("Failed to initialize TelemetryAPI: {}", e.getMessage(), e);
        }
    }

    /** Enable/disable verbose logging to syslog server, returning the previous setting */
    public boolean verboseLogging(JSONArray args, PluginCall callbackContext) throws JSONException {
        // A null first argument only queries the setting; the previous value is returned either
        // way.
        Boolean val = args.isNull(0) ? null : args.getBoolean(0);
        boolean cur = verboseLogging;
        if (val != null) {
            verboseLogging = val;
            if (syslogger != null)
                syslogger.setVerbose(val);
        }
        return cur;
    }

    /** Get status of verbose logging
     *
     *  @return true if verbose logging is enabled
     */
    static public boolean verboseLogging() {
        return verboseLogging;
    }

    /** Log user name for telemetry */
    public void logUser(JSONArray args, PluginCall callback) throws JSONException {
        String user = args.getString(0);
        logger.info("User {}", user);
    }

    /** Log event for telemetry
     *
     *  @param  args    event name and event arguments
     */
    public void logEvent(JSONArray args, PluginCall callbackContext) throws JSONException {
        String eventName = args.getString(0);
        JSONObject eventArgs = args.getJSONObject(1);

        // A missing "title" throws JSONException, which reaches JS as an error result; "message"
        // is optional.
        String title = eventArgs.getString("title");
        String message = eventArgs.optString("message", "[Empty message]");

        logger.info("Event {} {}: {} {}", eventName, title, message, eventArgs);
    }

    /** Log screen view for telemetry */
    public void logScreen(JSONArray args, PluginCall callback) throws JSONException {
        String name = args.getString(0);
        logger.info("Screen {}", name);
    }

    /** Log exception for telemetry */
    public void logException(JSONArray args, PluginCall callback) throws JSONException {
        String url = args.getString(0);
        String err = args.getString(1);
        logger.warn("Exception {}: {}", url, err);
    }
}
