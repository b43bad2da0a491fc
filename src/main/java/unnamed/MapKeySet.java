/*
 * Live Set view over the keys of an IndexedMap. Lookups, removals and clearing go straight to the
 * map, so changes show on both sides, while add and addAll always throw
 * UnsupportedOperationException. Keys are read by position through keyAt over 0 to count minus 1,
 * and size is the map's count.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class MapKeySet implements Set {
    /**
     * Backing map; the set keeps no storage of its own.
     */
    public final IndexedMap map;

    public MapKeySet(IndexedMap map) {
        this.map = map;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Set, java.util.Collection
    public final void clear() {
        this.map.clear();
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean contains(Object obj) {
        return this.map.containsKey(obj);
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean containsAll(Collection collection) {
        return this.map.containsAllKeys(collection);
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Set) {
            Set set = (Set) obj;
            try {
                // Equal when the other set has the same size and every one of its elements is a
                // key here; a NullPointerException or ClassCastException during the check yields
                // false instead of propagating.
                if (map.count == set.size() && map.containsAllKeys(set)) {
                    return true;
                }
            } catch (NullPointerException | ClassCastException unused) {
            }
        }
        return false;
    }

    @Override // java.util.Set, java.util.Collection
    public final int hashCode() {
        int hash = 0;
        // Sums key hashes with null counting as 0, so order does not matter and equal sets hash
        // alike; e.g. keys hashing to 3 and 5 give 8.
        for (int i = map.count - 1; i >= 0; i--) {
            Object key = map.keyAt(i);
            hash += key == null ? 0 : key.hashCode();
        }
        return hash;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override // java.util.Set, java.util.Collection, java.lang.Iterable
    public final Iterator iterator() {
        return new IndexedMapIterator(this.map, 0);
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean remove(Object obj) {
        int index = map.indexOfKey(obj);
        // A negative index means the key is absent, so nothing changes.
        if (index < 0) {
            return false;
        }
        map.removeAt(index);
        return true;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean removeAll(Collection collection) {
        return this.map.removeAllKeys(collection);
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean retainAll(Collection collection) {
        int count = map.count;
        for (int i = count - 1; i >= 0; i--) {
            if (!collection.contains(map.keyAt(i))) {
                map.removeAt(i);
            }
        }
        // Reports a change by comparing counts, e.g. 5 keys with 2 not in the collection leaves 3
        // and returns true.
        return count != map.count;
    }

    @Override // java.util.Set, java.util.Collection
    public final int size() {
        return this.map.count;
    }

    @Override // java.util.Set, java.util.Collection
    public final Object[] toArray() {
        int count = map.count;
        Object[] array = new Object[count];
        for (int i = 0; i < count; i++) {
            array[i] = map.keyAt(i);
        }
        return array;
    }

    @Override // java.util.Set, java.util.Collection
    public final Object[] toArray(Object[] array) {
        int count = map.count;
        // A too-small array is replaced by a new one of the same component type sized to count; a
        // longer array gets null right after the last key, e.g. count 2 in length 4 sets index 2
        // to null.
        if (array.length < count) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), count);
        }
        for (int i = 0; i < count; i++) {
            array[i] = map.keyAt(i);
        }
        if (array.length > count) {
            array[count] = null;
        }
        return array;
    }
}
