/*
 * Stand-in for Capacitor's App plugin (its AAR is not served here): only the app-state change
 * event that MainActivity sends through it.
 */
package com.capacitorjs.plugins.app;

import unnamed.AppPluginHolder;
import unnamed.CapacitorPlugin;
import unnamed.JsonMap;
import unnamed.PluginBase;

@CapacitorPlugin(name = "App")
public class AppPlugin extends PluginBase {
    public static void notifyStateChange(AppPlugin plugin, Boolean isActive) {
        plugin.notifyListeners("appStateChange", new JsonMap().put("isActive", isActive));
    }

    /** Asks the bridge to tell this plugin of each foreground/background change. */
    @Override
    public void load() {
        getBridge().appState.statusChangeListener = new AppPluginHolder(this);
    }
}
