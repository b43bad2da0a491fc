/*
 * Applies an OrientationPlugin window flag on the UI thread: 0 immersive, 1 keep screen on.
 */
package unnamed;

import net.privarix.app.OrientationPlugin;

/**
 * Holds an activity, an on/off state and a selector, so that run applies one OrientationPlugin
 * window setting when it is posted to the UI thread.
 */
public class FlagRunnable implements Runnable {
    public final HostActivity activity;
    public final boolean enabled;
    public final int which;

    public FlagRunnable(HostActivity activity, boolean enabled, int which) {
        this.activity = activity;
        this.enabled = enabled;
        this.which = which;
    }

    @Override
    public void run() {
        // Any value of which other than 0 falls to keep-screen-on, so 1 and 5 both call
        // applyKeepScreenOn.
        if (which == 0) {
            OrientationPlugin.applyImmersive(activity, enabled);
        } else {
            OrientationPlugin.applyKeepScreenOn(activity, enabled);
        }
    }
}
