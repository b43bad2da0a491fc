/*
 * Reads the app's config from its assets once a context is attached.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * config starts as an empty CapacitorConfig, so its getters return defaults before attachContext.
 * attachContext replaces it with the parsed asset, and on a read or parse failure it keeps the
 * previous config and logs a warning.
 */
public class CapacitorSetup {
    public CapacitorConfig config = new CapacitorConfig(null);
    public final HashMap<String, String> preferences = new HashMap<>();

    public void attachContext(Context context) {
        try {
            config = new CapacitorConfig(new JSONObject(PluginLoader.readAsset(context.getAssets(), "capacitor.config.json")));
        } catch (java.io.IOException | JSONException e) {
            Logger.warn("No usable capacitor.config.json, using defaults");
        }
    }
}
