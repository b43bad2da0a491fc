/*
 * Resolves getGatewayAddress off the calling thread.
 */
package unnamed;

import net.privarix.app.LanBindPlugin;

/**
 * Packs the plugin and call so that run passes both to LanBindPlugin.resolveGatewayAddress on
 * whichever thread executes it.
 */
public class GatewayTask implements Runnable {
    public final LanBindPlugin plugin;
    public final PluginCall call;

    public GatewayTask(LanBindPlugin plugin, PluginCall call) {
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public void run() {
        LanBindPlugin.resolveGatewayAddress(plugin, call);
    }
}
