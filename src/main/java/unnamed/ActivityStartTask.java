/*
 * Runs a LanBindPlugin step for a call: opens the download save picker, or binds the process.
 */
package unnamed;

import android.content.Intent;

import net.privarix.app.LanBindPlugin;

/**
 * Each constructor fills one of intent and transport and sets the other to null, and run picks its
 * branch by whether intent is set.
 */
public class ActivityStartTask implements Runnable {
    public final LanBindPlugin plugin;
    public final PluginCall call;
    public final Intent intent;
    public final String transport;

    public ActivityStartTask(LanBindPlugin plugin, PluginCall call, Intent intent) {
        this.plugin = plugin;
        this.call = call;
        this.intent = intent;
        this.transport = null;
    }

    public ActivityStartTask(LanBindPlugin plugin, PluginCall call, String transport) {
        this.plugin = plugin;
        this.call = call;
        this.intent = null;
        this.transport = transport;
    }

    @Override
    public void run() {
        // A task built with a null Intent falls through to the transport branch, which then binds
        // with a null transport instead of opening the picker.
        if (intent != null) {
            LanBindPlugin.openDownloadPicker(plugin, call, intent);
        } else {
            LanBindPlugin.bindProcessOnTransportFor(plugin, call, transport);
        }
    }
}
