/*
 * Size hints for collections built from an Iterable.
 */
package unnamed

object CollectionUtils {
    /** The collection's size, or [default] when the Iterable does not know its size. */
    @JvmStatic
    fun collectionSizeOrDefault(iterable: Iterable<*>, default: Int): Int =
        if (iterable is Collection<*>) iterable.size else default
}
