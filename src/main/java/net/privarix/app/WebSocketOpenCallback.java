/*
 * Answers a LanBindPlugin wsOpen call once its socket is open or has failed.
 */
package net.privarix.app;

import unnamed.ErrorSink;
import unnamed.JsonMap;
import unnamed.PluginBase;

public final class WebSocketOpenCallback implements RouterWebSockets.OpenCallback {
    private final PluginBase plugin;
    private final ErrorSink call;

    public WebSocketOpenCallback(PluginBase plugin, ErrorSink call) {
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
    public void onError(String id, String message) {
        call.reject(message, null, null, null);
    }
}
