/*
 * Resource and widget helpers of DiagnosticsUtil: the emoji metadata record read from a font,
 * the themed ColorStateList cache, edge-effect distances, drawables and the tracing switch.
 */
package unnamed

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Trace
import android.util.SparseArray
import android.util.TypedValue
import android.widget.EdgeEffect
import org.xmlpull.v1.XmlPullParser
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

object ic {
    @JvmStatic
    fun a(
        resources: Resources,
        parser: XmlPullParser,
        theme: Resources.Theme?,
    ): ColorStateList = ColorStateList.createFromXml(resources, parser, theme)
}

/** Edge effects from API 31. */
object bj {
    @JvmStatic
    fun b(effect: EdgeEffect): Float = effect.distance

    @JvmStatic
    fun c(
        effect: EdgeEffect,
        deltaDistance: Float,
        displacement: Float,
    ): Float = effect.onPullDistance(deltaDistance, displacement)
}

/** Edge effects before API 31. */
object aj {
    @JvmStatic
    fun a(
        effect: EdgeEffect,
        deltaDistance: Float,
        displacement: Float,
    ) = effect.onPull(deltaDistance, displacement)
}

/** Loads drawables. */
class d50 {
    fun c(
        context: Context,
        id: Int,
    ): Drawable? = context.getDrawable(id)

    companion object {
        private val instance = d50()

        @JvmStatic
        fun b(): d50 = instance
    }
}

object ke0 {
    @JvmStatic
    fun a(): Boolean = Trace.isEnabled()
}
