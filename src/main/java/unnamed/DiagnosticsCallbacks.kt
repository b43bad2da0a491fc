/*
 * Types that DiagnosticsUtil's abstract callbacks and markers name: the waiter, future and
 * listener of its compare-and-set helpers, a listener entry and a named marker.
 */
package unnamed

/** A thread waiting for an [x] to complete. */
class w

/** A future whose value, waiters and listeners the compare-and-set helpers swap. */
class x

/** A listener registered on an [x]. */
class t

/** A listener entry: a task, where it runs, and the next entry. */
class vb(
    @JvmField val a: Any?,
    @JvmField val b: Any?,
    @JvmField val c: Any?,
)

/** A named marker, recognised by identity. */
class th0(
    @JvmField val a: String,
    @JvmField val b: Int,
) {
    override fun toString(): String = "<$a>"
}
