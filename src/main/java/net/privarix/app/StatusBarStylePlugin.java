/*
 * Registered by MainActivity under "StatusBarStyle"; no file implies a method for it yet.
 */
package net.privarix.app;

import unnamed.CapacitorPlugin;
import unnamed.PluginBase;

@CapacitorPlugin(name = "StatusBarStyle")
public class StatusBarStylePlugin extends PluginBase {
}
