/*
 * The app's settings from assets/capacitor.config.json; a missing key gives the default.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

public class CapacitorConfig {
    public final JSONObject json;

    public CapacitorConfig(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    /** A value of the "server" section, such as hostname, androidScheme or errorPath. */
    public String getServerString(String key, String defaultValue) {
        JSONObject server = json.optJSONObject("server");
        return server == null ? defaultValue : server.optString(key, defaultValue);
    }

    public JSONArray getAllowNavigation() {
        JSONObject server = json.optJSONObject("server");
        JSONArray list = server == null ? null : server.optJSONArray("allowNavigation");
        return list == null ? new JSONArray() : list;
    }
}
