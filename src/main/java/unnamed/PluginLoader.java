/*
 * Loads the plugin classes that assets/capacitor.plugins.json lists ({"classpath": ...} each);
 * built on a View it only holds that view for the insets helpers.
 */
package unnamed;

import android.content.res.AssetManager;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginLoader {
    public final AssetManager assets;
    public final int minSdk;
    public final View view;

    public PluginLoader(AssetManager assets, int minSdk) {
        this.assets = assets;
        this.minSdk = minSdk;
        // This constructor leaves view null, while the other sets assets to null and minSdk to 0,
        // so loadPluginClasses works only on a loader built with assets.
        this.view = null;
    }

    public PluginLoader(View view) {
        this.assets = null;
        this.minSdk = 0;
        this.view = view;
    }

    /**
     * Classes come back in the list's order; an unreadable asset, malformed JSON, an entry without
     * classpath or an unknown class stops the whole load with one PluginLoadException, and no
     * partial list is returned.
     */
    public ArrayList loadPluginClasses() throws PluginLoadException {
        ArrayList<Class<?>> classes = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(readAsset(assets, "capacitor.plugins.json"));
            for (int i = 0; i < list.length(); i++) {
                // Class.forName also runs the class's static initializer, and an Error raised
                // there is not among the caught exceptions.
                classes.add(Class.forName(list.getJSONObject(i).getString("classpath")));
            }
        } catch (IOException | JSONException | ClassNotFoundException e) {
            throw new PluginLoadException("Could not load plugins from capacitor.plugins.json", e);
        }
        return classes;
    }

    public static String readAsset(AssetManager assets, String path) throws IOException {
        // try-with-resources closes the stream even when a read fails.
        try (InputStream in = assets.open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1; the text is decoded only after the
            // whole asset is read, so a UTF-8 character split across two chunks stays intact.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
