/*
 * Resource helpers of DiagnosticsUtil: the emoji metadata record read from a font and the themed
 * ColorStateList cache.
 */
package unnamed

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.util.SparseArray
import android.util.TypedValue
import java.nio.ByteBuffer
import java.util.WeakHashMap

/** A font's emoji metadata: its buffer, table start, vtable start and vtable size. */
class MetadataList {
    @JvmField
    var tableStart = 0

    @JvmField
    var vtableStart = 0

    @JvmField
    var vtableSize = 0

    @JvmField
    var buffer: ByteBuffer? = null
}

/** Cache key: [resources] with [theme]. */
data class ColorStateListCacheKey(
    @JvmField val resources: Resources,
    @JvmField val theme: Resources.Theme?,
)

/** ColorStateList cache: a TypedValue per thread, lists by key and id, and their lock. */
object ColorStateListCache {
    @JvmField
    val tempTypedValue = ThreadLocal<TypedValue>()

    @JvmField
    val caches = WeakHashMap<ColorStateListCacheKey, SparseArray<ColorStateListCacheEntry>>(0)

    @JvmField
    val lock = Any()
}

/** A cached list [value], with the [configuration] and theme hash it was inflated for. */
class ColorStateListCacheEntry(
    @JvmField val value: ColorStateList,
    @JvmField val configuration: Configuration,
    theme: Resources.Theme?,
) {
    @JvmField
    val themeHash = theme?.hashCode() ?: 0
}
