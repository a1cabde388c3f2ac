package com.evdalin.till.api;

import android.database.sqlite.SQLiteException;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.PluginResult;
import com.evdalin.till.MainActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Helper base class for JavaScript API plugins
 *
 *  Plugin methods should be defined as public methods with two arguments:
 *  <pre class="prettyprint lang-java">public void foo(JSONArray input, PluginCall callbackContext)</pre>
 */
public abstract class TillPlugin extends Plugin {
    private static final Logger logger = LoggerFactory.getLogger(TillPlugin.class);

    public static final ExecutorService threadPool = Executors.newCachedThreadPool();  // Dynamic
    private HashMap<String, Method> methodMap = new HashMap<String, Method>();

    protected interface Invoker { Object call() throws Exception; }

    @PluginMethod public void execute(final PluginCall callbackContext) throws JSONException {
        // Methods are found by name through reflection and cached per instance, so only the first
        // call per name pays for the lookup.
        String funcName = callbackContext.getString("func");
        Method func = methodMap.get(funcName);
        if (func == null && funcName != null) {
            try {
                // Only public methods taking (JSONArray, PluginCall) qualify; overloads with other
                // signatures are ignored.
                func = getClass().getMethod(funcName, JSONArray.class, PluginCall.class);
                methodMap.put(funcName, func);
            } catch (NoSuchMethodException e) { }
        }
        if (func == null) {
            callbackContext.errorCallback("Method " + funcName + " not found in " + getClass().getSimpleName());
            return;
        }

        final Method fm = func;
        invokeMethod(func.getName(), new Invoker() {
            public Object call() throws Exception {
                // Exceptions thrown inside the target method arrive wrapped in
                // InvocationTargetException and are unwrapped by invokeMethod.
                return fm.invoke(TillPlugin.this, callbackContext.getArray("args"), callbackContext);
            }
        }, callbackContext, true);
    }

    /** Helper method to invoke function {@link Invoker#call} and catch exceptions to return a JSON.
     *
     *  <p> Successful execution will return the value returned by {@link Invoker#call} as
     *      <pre class="prettyprint lang-json">{"success":true,"value":&lt;returned value&gt;}</pre>
     *  <p> Exceptions will return
     *      <pre class="prettyprint lang-json">{"success":false,"value":&lt;exception as JSON&gt;}</pre>
     *
     *  @param  funcName    name of the function (for the error JSON)
     *  @param  func        execution to run
     *  @param  cb          callback to return JSON result through
     *  @param  background  execute in the background thread pool ? (or in the current thread)
     */
    protected boolean invokeMethod(final String funcName, final Invoker func, final PluginCall cb, boolean background) {
        Runnable execute = new Runnable() {
            public void run() {
                try {
                    PluginResult obj;
                    obj = new PluginResult().put("success", true);
                    Object result = func.call();

                    // JSON types, numbers and booleans pass through as they are; anything else
                    // becomes a string, and null becomes JSON null.
                    if (result instanceof JSONArray || result instanceof JSONObject ||
                            result instanceof Number || result instanceof Boolean) {
                        cb.successCallback(obj.put("value", result));
                    } else if (result == null) {
                        cb.successCallback(obj.put("value", JSONObject.NULL));
                    } else {
                        cb.successCallback(obj.put("value", result.toString()));
                    }
                } catch (Exception e) {
                    // Failures still go through successCallback with success=false, so JS always
                    // receives one result shape.
                    try {
                        PluginResult obj = new PluginResult().put("success",false);
                        // This branch covers errors raised by the plugin method itself, wrapped by
                        // reflection or thrown by an Invoker directly; other exceptions come from
                        // the invocation step.
                        if (e instanceof InvocationTargetException || e instanceof PluginException
                                || e instanceof SQLiteException) {
                            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                            JSONObject val;
                            if (cause instanceof PluginException) {
                                val = ((PluginException)cause).toJSON();
                            } else if (cause instanceof SQLiteException) {
                                val = new JSONObject();
                                val.put("source", "sqlite");
                                // For example SQLiteConstraintException yields cause
                                // "constraint-error".
                                val.put("cause", sqliteCause((SQLiteException)cause));
                                val.put("message", cause.getMessage());
                                val.put("data", cause.getClass().getName());
                            } else {
                                val = new JSONObject();
                                val.put("source", "java");
                                val.put("cause", cause.getClass().getSimpleName());
                                val.put("message", cause.getMessage());
                                val.put("data", cause.getClass().getName());
                                cause.printStackTrace();
                            }
                            cb.successCallback(obj.put("value", val));
                        } else if (e instanceof IllegalArgumentException) {
                            PluginException p = new PluginException("plugin", "invalid-argument", e.getMessage(), funcName);
                            cb.successCallback(obj.put("value", p.toJSON()));
                        } else {
                            PluginException p = new PluginException("plugin", "error", e.getMessage(), funcName);
                            cb.successCallback(obj.put("value", p.toJSON()));
                        }
                    } catch (JSONException err) {
                        // If the error JSON cannot be built, no callback is sent and the JS call
                        // gets no answer.
                        err.printStackTrace();
                    }
                }
            }
        };
        // The return value is always true.
        if (background)
            threadPool.execute(execute);
        else
            execute.run();
        return true;
    }

    /** Return JSArray with available functions on the plugin */
    public JSONArray _functions(JSONArray args, PluginCall callbackContext) throws JSONException {
        JSONArray result = new JSONArray();
        for (Method m : getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            // Uses the same signature test as execute, so every name listed here can be called.
            if (types.length == 2 && types[0] == JSONArray.class && types[1] == PluginCall.class)
                result.put(m.getName());
        }
        return result;
    }

    /** Public exception as JSON object, transferred back to the JavaScript side */
    public static class PluginException extends Exception {
        private String source;
        private String cause;
        private Object data;

        public PluginException(String src, String cause, String message, Object data) {
            super(message);
            this.source = src;
            this.cause = cause;
            this.data = data;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("source", source);
            obj.put("cause", cause);
            obj.put("message", getMessage());
            obj.put("data", data);
            return obj;
        }
    }

    /** Derive error cause name from the SQLite exception class, e.g. "constraint-error" */
    private String sqliteCause(SQLiteException e) {
        // First regex: "SQLiteConstraintException" becomes "ConstraintError"; second:
        // "Constraint-Error"; then lower case.
        return e.getClass().getSimpleName().replaceAll("^SQLite(.*)Exception", "$1Error")
                .replaceAll("([a-z])([A-Z])", "$1-$2").toLowerCase(Locale.ENGLISH);
    }

    /** Pick current activity as the plugin context */
    protected MainActivity ctx() {
        return (MainActivity)super.getActivity();
    }
}
