/*
 * Passes a LanBindPlugin socket's messages and close to the page as wsMessage and wsClose events.
 */
package net.privarix.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import unnamed.JsonMap;
import unnamed.PluginBase;

/**
 * Builds one JsonMap per socket callback and hands it to the plugin's notifyListeners, so the page
 * gets the socket id with each message or close. Text frames are decoded as UTF-8 under "text",
 * and binary frames go as unwrapped Base64 under "data", so a listener tells the two apart by
 * which key is present.
 */
public final class WebSocketEventsBridge implements RouterWebSockets.Events {
    private final PluginBase plugin;

    public WebSocketEventsBridge(PluginBase plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onMessage(String id, byte[] data, boolean text) {
        JsonMap m = new JsonMap();
        m.putValue(id, "id");
        if (text) m.putValue(new String(data, StandardCharsets.UTF_8), "text");
        else m.putValue(Base64.encodeToString(data, Base64.NO_WRAP), "data");
        plugin.notifyListeners("wsMessage", m);
    }

    @Override
    public void onClosed(String id, int code, String reason) {
        JsonMap m = new JsonMap();
        m.putValue(id, "id");
        m.putValue(code, "code");
        m.putValue(reason, "reason");
        plugin.notifyListeners("wsClose", m);
    }
}
