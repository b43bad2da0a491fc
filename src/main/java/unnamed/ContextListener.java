/*
 * Restores the "androidx:appcompat" state once the activity has its context.
 */
package unnamed;

import android.os.Bundle;

/**
 * onContextAvailable takes the restored "androidx:appcompat" bundle and reapplies the orientation
 * only when the key is present, so a missing bundle or a bundle without the key leaves the
 * orientation unchanged.
 */
public class ContextListener {
    public final HostActivity activity;

    public ContextListener(HostActivity activity) {
        this.activity = activity;
    }

    public void onContextAvailable(SavedStateRegistry registry) {
        Bundle state = registry.consumeRestoredStateForKey("androidx:appcompat");
        if (state != null && state.containsKey("requestedOrientation")) {
            activity.setRequestedOrientation(state.getInt("requestedOrientation"));
        }
    }
}
