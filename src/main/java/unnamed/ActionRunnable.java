/*
 * One LanBindPlugin action as a Runnable: 5 emits networkChanged, 6 disconnects a connection.
 */
package unnamed;

import java.net.HttpURLConnection;

import net.privarix.app.LanBindPlugin;

/**
 * Picks the action by which: 5 casts target to LanBindPlugin and 6 casts it to HttpURLConnection,
 * so a target of the other type throws ClassCastException. Any other value of which does nothing.
 */
public class ActionRunnable implements Runnable {
    public final Object target;
    public final int which;

    public ActionRunnable(Object target, int which) {
        this.target = target;
        this.which = which;
    }

    @Override
    public void run() {
        if (which == 5) {
            LanBindPlugin.emitNetworkChanged((LanBindPlugin) target);
        } else if (which == 6) {
            LanBindPlugin.disconnectQuietly((HttpURLConnection) target);
        }
    }
}
