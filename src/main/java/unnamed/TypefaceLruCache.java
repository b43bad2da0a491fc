/*
 * Four shared bounded caches, one each for regular, bold, italic and bold-italic, each created
 * with capacity argument 20 passed to BoundedCache.
 */
package unnamed;

public final class TypefaceLruCache extends BoundedCache {
    public static final TypefaceLruCache boldCache     = new TypefaceLruCache(20);
    public static final TypefaceLruCache boldItalicCache = new TypefaceLruCache(20);
    public static final TypefaceLruCache italicCache   = new TypefaceLruCache(20);
    public static final TypefaceLruCache regularCache  = new TypefaceLruCache(20);

    public TypefaceLruCache(int maxSize) {
        super(maxSize);
    }
}
