/*
 * Saves the activity's "androidx:appcompat" state: its requested orientation.
 */
package unnamed;

import android.os.Bundle;

/**
 * saveState returns a new Bundle with the activity's current requested orientation under
 * "requestedOrientation", the key that ContextListener reads back on restore.
 */
public class AppCompatSavedStateProvider {
    public final HostActivity activity;

    public AppCompatSavedStateProvider(HostActivity activity) {
        this.activity = activity;
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putInt("requestedOrientation", activity.getRequestedOrientation());
        return state;
    }
}
