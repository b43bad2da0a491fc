/*
 * Answers acquireWifi's request: stores and caches the network found, or ends the wait.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import net.privarix.app.LanBindPlugin;

/**
 * Shares found and latch with the waiting acquireWifi code: onAvailable or onUnavailable counts
 * the latch down to release the waiter, and found stays null when no network came. onAvailable
 * also stores the network as the plugin's held network.
 */
public class AcquireNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final LanBindPlugin plugin;
    public final AtomicReference<Network> found;
    public final CountDownLatch latch;

    public AcquireNetworkCallback(LanBindPlugin plugin, AtomicReference<Network> found, CountDownLatch latch) {
        this.plugin = plugin;
        this.found = found;
        this.latch = latch;
    }

    @Override
    public void onAvailable(Network network) {
        found.set(network);
        LanBindPlugin.heldNetworkOf(plugin).set(network);
        latch.countDown();
    }

    @Override
    public void onUnavailable() {
        latch.countDown();
    }

    @Override
    public void onLost(Network network) {
        // compareAndSet clears the held network only while it is still the lost one, so a newer
        // network stored by a later onAvailable is kept.
        LanBindPlugin.heldNetworkOf(plugin).compareAndSet(network, null);
    }
}
