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

/** A font's emoji metadata: the buffer d, the table start a, its vtable b and that size c. */
class wy {
    @JvmField
    var a = 0

    @JvmField
    var b = 0

    @JvmField
    var c = 0

    @JvmField
    var d: ByteBuffer? = null
}

/** Cache key: resources [a] with theme [b]. */
data class f50(
    @JvmField val a: Resources,
    @JvmField val b: Resources.Theme?,
)

/** ColorStateList cache: a TypedValue per thread (a), lists by key and id (b), their lock (c). */
object g50 {
    @JvmField
    val a = ThreadLocal<TypedValue>()

    @JvmField
    val b = WeakHashMap<f50, SparseArray<e50>>(0)

    @JvmField
    val c = Any()
}

/** A cached list [a], with the configuration [b] and theme hash c it was inflated for. */
class e50(
    @JvmField val a: ColorStateList,
    @JvmField val b: Configuration,
    theme: Resources.Theme?,
) {
    @JvmField
    val c = theme?.hashCode() ?: 0
}
