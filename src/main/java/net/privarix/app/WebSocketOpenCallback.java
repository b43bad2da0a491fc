/*
 * Answers a LanBindPlugin wsOpen call once its socket is open or has failed; a failure is rejected
 * as LanBindPlugin's requests are, an untrusted certificate with its cert_untrusted challenge.
 */
package net.privarix.app;

import unnamed.JsonMap;
import unnamed.PluginCall;

public final class WebSocketOpenCallback implements RouterWebSockets.OpenCallback {
    private final LanBindPlugin plugin;
    private final PluginCall call;

    public WebSocketOpenCallback(LanBindPlugin plugin, PluginCall call) {
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public void onOpen(String id) {
        JsonMap m = new JsonMap();
        m.putValue(id, "id");
        call.resolve(m);
    }

    @Override
    public void onError(String id, Throwable error) {
        LanBindPlugin.rejectRequestFor(plugin, call, error);
    }
}
