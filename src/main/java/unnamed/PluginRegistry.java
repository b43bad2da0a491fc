/*
 * The plugin class list, saved-state Bundle and owning activity that initBridge reads back.
 */
package unnamed;

import android.os.Bundle;

import java.util.ArrayList;

public class PluginRegistry {
    public final Object activity;
    public final ArrayList<Class<? extends PluginBase>> pluginClasses = new ArrayList<>();
    public final ArrayList<WebViewListener> webViewPlugins = new ArrayList<>();
    public final ArrayList<Object> cordovaPlugins = new ArrayList<>();
    public Bundle savedState;

    public PluginRegistry(Object activity) {
        this.activity = activity;
    }
}
