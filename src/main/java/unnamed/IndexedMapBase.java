/*
 * A map kept as two parallel arrays, keys and values, whose first count slots are in use; entries
 * are reached by position.
 */
package unnamed;

import java.util.Arrays;

/**
 * Stores entries in parallel key and value arrays whose first count slots are live. Lookups scan
 * linearly, and removal shifts later entries down, so positions change after every removeAt.
 */
public class IndexedMapBase {
    public Object[] keys = new Object[0];
    public Object[] values = new Object[0];
    public int count;

    public final Object keyAt(int index) {
        return keys[index];
    }

    public final Object valueAt(int index) {
        return values[index];
    }

    /**
     * Compares with Checks.areEqual and returns the first match, or -1; slots past count are never
     * examined.
     */
    public final int indexOfKey(Object key) {
        for (int i = 0; i < count; i++) {
            if (Checks.areEqual(keys[i], key)) {
                return i;
            }
        }
        return -1;
    }

    public final boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public final boolean isEmpty() {
        return count == 0;
    }

    public final Object removeAt(int index) {
        Object old = values[index];
        // Copies count - index - 1 entries: removing index 1 of 4 shifts slots 2 and 3 down. The
        // freed last slot is then nulled so it holds no stale references.
        System.arraycopy(keys, index + 1, keys, index, count - index - 1);
        System.arraycopy(values, index + 1, values, index, count - index - 1);
        count--;
        keys[count] = null;
        values[count] = null;
        return old;
    }

    public final void clear() {
        // Only the live slots are cleared; the arrays keep their length.
        Arrays.fill(keys, 0, count, null);
        Arrays.fill(values, 0, count, null);
        count = 0;
    }
}
