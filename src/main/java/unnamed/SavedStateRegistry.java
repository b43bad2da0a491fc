/*
 * Providers of saved state by key, and the state restored for each key.
 */
package unnamed;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class SavedStateRegistry {
    /**
     * LinkedHashMap keeps registration order, so save writes the bundles in the order the
     * providers were registered; registering a key again replaces its provider.
     */
    public final Map<String, AppCompatSavedStateProvider> providers = new LinkedHashMap<>();
    public Bundle restored;

    public void registerProvider(String key, AppCompatSavedStateProvider provider) {
        providers.put(key, provider);
    }

    public Bundle consumeRestoredStateForKey(String key) {
        if (restored == null) {
            return null;
        }
        // A key's restored state can be taken only once: it is removed after reading, so a second
        // call for the same key returns null.
        Bundle state = restored.getBundle(key);
        restored.remove(key);
        return state;
    }

    public Bundle save() {
        Bundle out = new Bundle();
        for (Map.Entry<String, AppCompatSavedStateProvider> e : providers.entrySet()) {
            // A provider that returns null leaves its key mapped to null in the output.
            out.putBundle(e.getKey(), e.getValue().saveState());
        }
        return out;
    }
}
