/*
 * The VPN control plugin that MainActivity registers. Its tasks (status, connect, logout, ...) are
 * not reachable yet: the helpers written against it do not compile, see the README.
 */
package net.privarix.app;

import unnamed.CapacitorPlugin;
import unnamed.PluginBase;

@CapacitorPlugin(name = "Tailscale")
public class TailscalePlugin extends PluginBase {}
