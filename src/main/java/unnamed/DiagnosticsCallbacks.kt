/*
 * Types that DiagnosticsUtil's abstract callbacks and markers name: the waiter, future and
 * listener of its compare-and-set helpers, a listener entry and a named marker.
 */
package unnamed

/** A thread waiting for an [AbstractFuture] to complete. */
class Waiter

/** A future whose value, waiters and listeners the compare-and-set helpers swap. */
class AbstractFuture

/** A listener registered on an [AbstractFuture]. */
class Listener

/** A listener entry: a task, where it runs, and the next entry. */
class ListenerEntry(
    @JvmField val task: Any?,
    @JvmField val executor: Any?,
    @JvmField val next: Any?,
)

/** A named marker, recognised by identity. */
class Symbol(
    @JvmField val symbol: String,
) {
    override fun toString(): String = "<$symbol>"
}
