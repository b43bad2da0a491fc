/*
 * A JSON object whose put calls chain and whose nested values come back as JsonMap/JsonList.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps JSONObject so that every put returns this and swallows JSONException, and getString gives
 * null instead of throwing. Nested objects or arrays come back as JsonMap or JsonList; plain
 * org.json instances are copied through their JSON text.
 */
public class JsonMap extends JSONObject {
    public JsonMap() {
    }

    public JsonMap(String json) throws JSONException {
        super(json);
    }

    /** The string under key, or null when there is none. */
    @Override
    public String getString(String key) {
        // A missing key and JSON null both give null; other values go through String.valueOf, so a
        // stored number 5 reads as "5".
        Object v = opt(key);
        return v == null || v == NULL ? null : String.valueOf(v);
    }

    @Override
    public JsonMap put(String key, Object value) {
        // A put that JSONObject rejects, such as a NaN double, leaves the map unchanged and
        // returns it without signalling.
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public JsonMap put(String key, boolean value) {
        // Boxing routes every primitive put through the swallowing put(String, Object).
        return put(key, (Object) value);
    }

    @Override
    public JsonMap put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JsonMap put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JsonMap put(String key, double value) {
        return put(key, (Object) value);
    }

    public JsonMap optJsonMap(String key) {
        JSONObject value = optJSONObject(key);
        try {
            // A failure to re-parse the copied text gives null, the same as a missing key.
            return value == null ? null : value instanceof JsonMap ? (JsonMap) value : new JsonMap(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public JsonList optJsonList(String key) {
        org.json.JSONArray value = optJSONArray(key);
        try {
            return value == null ? null : value instanceof JsonList ? (JsonList) value : new JsonList(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public JsonMap putString(String key, String value) {
        return put(key, (Object) value);
    }

    public JsonMap putBoolean(String key, boolean value) {
        return put(key, (Object) value);
    }

    public JsonMap putLong(String key, long value) {
        return put(key, (Object) value);
    }

    /** Value first, key second. */
    public JsonMap putValue(Object value, String key) {
        return put(key, value);
    }

    /** Value first, key second. */
    public JsonMap putInt(int value, String key) {
        return put(key, (Object) value);
    }

    public JsonMap putArray(org.json.JSONArray value, String key) {
        return put(key, value);
    }

    /** A ping's round trip in milliseconds. */
    public JsonMap putLatency(double value) {
        // Stored under the fixed key "latency"; a NaN round trip is silently dropped by put.
        return put("latency", value);
    }
}
