/*
 * One call from the page to a plugin method: its ids, its options, and the way back. resolve,
 * success and reject each send {callbackId, pluginId, methodName, success, data|error} to the page
 * through the bridge's callback handler.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {
    public final Object callbackHandler;
    public final String pluginId;
    public final String callbackId;
    public final String methodName;
    public final JsonMap options;
    /** The same object as options. */
    public final JsonMap data;

    public PluginCall(Object callbackHandler, String pluginId, String callbackId, String methodName, JsonMap options) {
        this.callbackHandler = callbackHandler;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        // A null options map becomes an empty JsonMap, so the getters below never read null
        // options; data refers to this same map, so a change made through either name shows in
        // both.
        this.options = options == null ? new JsonMap() : options;
        this.data = this.options;
    }

    public void resolve() {
        // Even with no value, resolve sends an empty data object rather than leaving data out.
        send(true, new JsonMap());
    }

    public void resolve(JSONObject value) {
        send(true, value == null ? new JsonMap() : value);
    }

    public void success(JSONObject value) {
        resolve(value);
    }

    /**
     * The error object is {message, code, data}; code and data are added only when non-null, and
     * the exception is only logged through Logger, never sent to the page.
     */
    public void reject(String message, String code, Exception exception, JSONObject extra) {
        JsonMap error = new JsonMap().put("message", message);
        if (code != null) {
            error.put("code", code);
        }
        if (extra != null) {
            error.put("data", extra);
        }
        if (exception != null) {
            Logger.error(message, exception);
        }
        send(false, error);
    }

    public void error(String message, String code, Exception exception, JSONObject extra) {
        reject(message, code, exception, extra);
    }

    public void reject(String message) {
        reject(message, null, null, null);
    }

    private void send(boolean success, JSONObject payload) {
        // The payload goes under "data" on success and under "error" on failure, e.g. reject("x")
        // sends {callbackId, pluginId, methodName, success: false, error: {message: "x"}}.
        JsonMap reply = new JsonMap()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("success", success)
            .put(success ? "data" : "error", payload);
        // When the handler is not a Bridge, null included, the reply is dropped without notice.
        if (callbackHandler instanceof Bridge) {
            ((Bridge) callbackHandler).sendToPage(reply);
        }
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = options.opt(key);
        // Only an actual String is returned; a number or boolean stored under the key gives the
        // default, not its text.
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = options.opt(key);
        // Any Number is narrowed by intValue, so 2.9 gives 2, and a long outside int range wraps.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = options.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JsonMap getObject(String key, JsonMap defaultValue) {
        JsonMap value = options.optJsonMap(key);
        return value == null ? defaultValue : value;
    }

    public JsonList getArray(String key, JsonList defaultValue) {
        JsonList value = options.optJsonList(key);
        return value == null ? defaultValue : value;
    }

    public String optString(String key, String defaultValue) {
        return options.optString(key, defaultValue);
    }

    public int optInt(String key, int defaultValue) {
        return options.optInt(key, defaultValue);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return options.optBoolean(key, defaultValue);
    }

    public JsonMap optJsonMap(String key, JsonMap defaultValue) {
        return getObject(key, defaultValue);
    }

    public JsonList optJsonList(String key, JsonList defaultValue) {
        return getArray(key, defaultValue);
    }
}
