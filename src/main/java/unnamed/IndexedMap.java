/*
 * IndexedMapBase with the bulk key operations that its key set uses.
 */
package unnamed;

import java.util.Collection;

/**
 * Adds checks and removals over many keys at once, each done through the base class's linear key
 * search.
 */
public class IndexedMap extends IndexedMapBase {
    public final boolean containsAllKeys(Collection collection) {
        for (Object key : collection) {
            if (!containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    public final boolean removeAllKeys(Collection collection) {
        int before = count;
        for (Object key : collection) {
            int index = indexOfKey(key);
            if (index >= 0) {
                removeAt(index);
            }
        }
        // A change is detected by comparing count before and after, so keys that are absent, or
        // repeated in the collection, remove nothing more.
        return before != count;
    }
}
