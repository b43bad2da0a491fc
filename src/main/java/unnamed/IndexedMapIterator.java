/*
 * Iterates an IndexedMapBase by position: its keys when which is 0, else its values. remove
 * removes the entry last returned.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IndexedMapIterator implements Iterator {
    public final IndexedMapBase map;
    public final int which;
    private int index;
    private boolean canRemove;

    public IndexedMapIterator(IndexedMapBase map, int which) {
        this.map = map;
        this.which = which;
    }

    @Override
    public boolean hasNext() {
        return index < map.count;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        canRemove = true;
        return which == 0 ? map.keyAt(index++) : map.valueAt(index++);
    }

    @Override
    public void remove() {
        if (!canRemove) {
            throw new IllegalStateException();
        }
        canRemove = false;
        map.removeAt(--index);
    }
}
