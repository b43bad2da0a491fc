/*
 * The App plugin told of app state changes.
 */
package unnamed;

import com.capacitorjs.plugins.app.AppPlugin;

public class AppPluginHolder {
    public final AppPlugin plugin;

    public AppPluginHolder(AppPlugin plugin) {
        this.plugin = plugin;
    }
}
