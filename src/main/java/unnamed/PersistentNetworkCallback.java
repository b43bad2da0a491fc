/*
 * Long-lived callback registered in LanBindPlugin.load: a new or lost network, or a change of a
 * network's capabilities signature, schedules one debounced networkChanged event.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import net.privarix.app.LanBindPlugin;

public class PersistentNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final LanBindPlugin plugin;

    public PersistentNetworkCallback(LanBindPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onAvailable(Network network) {
        LanBindPlugin.scheduleNetworkChangeFor(plugin);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        String sig = LanBindPlugin.capsSignatureOf(caps);
        // put returns the signature stored before for this network, or null the first time, and a
        // non-null signature never equals that null, so a network's first capabilities report
        // schedules an event.
        String old = LanBindPlugin.lastCapsSignaturesOf(plugin).put(network, sig);
        if (!sig.equals(old)) LanBindPlugin.scheduleNetworkChangeFor(plugin);
    }

    @Override
    public void onLost(Network network) {
        // Dropping the stored signature means that a network that comes back later counts as new
        // on its first capabilities report.
        LanBindPlugin.lastCapsSignaturesOf(plugin).remove(network);
        // compareAndSet clears the held network only when it is this lost one; a different held
        // network stays held.
        LanBindPlugin.heldNetworkOf(plugin).compareAndSet(network, null);
        LanBindPlugin.scheduleNetworkChangeFor(plugin);
    }
}
