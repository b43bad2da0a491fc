/*
 * Activity base of the host: a saved-state registry whose providers write into the instance
 * state, and context listeners told once onCreate gives the activity its context.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class HostActivity extends Activity {
    /** Key under which the registry's providers are saved in the instance state. */
    public static final String SAVED_STATE_KEY = "unnamed.SavedStateRegistry";

    public final SavedStateController savedStateRegistryController = new SavedStateController();
    private final ArrayList<ContextListener> contextListeners = new ArrayList<>();

    public static class SavedStateController {
        public final SavedStateRegistry registry = new SavedStateRegistry();
    }

    public final void addContextListener(ContextListener listener) {
        contextListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SavedStateRegistry registry = savedStateRegistryController.registry;
        registry.restored = savedInstanceState == null ? null : savedInstanceState.getBundle(SAVED_STATE_KEY);
        for (ContextListener listener : contextListeners) {
            listener.onContextAvailable(registry);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(SAVED_STATE_KEY, savedStateRegistryController.registry.save());
    }
}
