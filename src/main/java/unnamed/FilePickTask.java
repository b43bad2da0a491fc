/*
 * Collects the picked files' ids, names and sizes off the main thread.
 */
package unnamed;

import android.net.Uri;

import java.util.ArrayList;

import net.privarix.app.LanBindPlugin;

/**
 * Carries a plugin, the picked URIs, the call and a base JsonMap, so that run can hand all four to
 * LanBindPlugin.collectPickedFiles on whichever thread executes the task.
 */
public class FilePickTask implements Runnable {
    public final LanBindPlugin plugin;
    public final ArrayList<Uri> uris;
    public final PluginCall call;
    public final JsonMap base;

    public FilePickTask(LanBindPlugin plugin, ArrayList<Uri> uris, PluginCall call, JsonMap base) {
        this.plugin = plugin;
        this.uris = uris;
        this.call = call;
        this.base = base;
    }

    @Override
    public void run() {
        LanBindPlugin.collectPickedFiles(plugin, uris, call, base);
    }
}
