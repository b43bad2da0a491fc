/*
 * Small collection helpers used by the Java code.
 */
package unnamed;

import java.util.Collection;

public final class CollectionsHelper {
    private CollectionsHelper() {
    }

    /** The collection's size, or def when the iterable is not a Collection. */
    public static int collectionSizeOrDefault(Iterable<?> it, int def) {
        return it instanceof Collection ? ((Collection<?>) it).size() : def;
    }
}
