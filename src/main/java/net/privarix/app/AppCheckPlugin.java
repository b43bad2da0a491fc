/*
 * Registered by MainActivity under "AppCheck"; no file implies a method for it yet.
 */
package net.privarix.app;

import unnamed.CapacitorPlugin;
import unnamed.PluginBase;

@CapacitorPlugin(name = "AppCheck")
public class AppCheckPlugin extends PluginBase {
}
