/*
 * The coroutine context, continuations and starters that DiagnosticsUtil's withContext,
 * updateThreadContext, restoreThreadContext, launchInScope and createChannel run on. A context
 * holds its elements under their keys; a block runs with a receiver and the continuation that
 * receives its result, or returns CoroutineSingletons.COROUTINE_SUSPENDED when that comes later.
 */
package unnamed

import java.util.concurrent.Executor
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.BufferOverflow

/** A context: h folds over its elements, i adds another context's elements, k finds one by key. */
open class wf(
    @JvmField val a: Map<Any?, Any?>,
) {
    fun h(
        initial: Any?,
        operation: (Any?, Any?) -> Any?,
    ): Any? = a.values.fold(initial, operation)

    fun i(context: wf): wf = if (context.a.isEmpty()) this else wf(a + context.a)

    fun k(key: Any?): Any? = a[key]
}

/**
 * Fold steps over a context's elements: whether one is copied into a child (g), how many keep
 * thread-local state (j), the first of those (k) and the update of each (l). No element of this
 * context keeps thread-local state or is copied, so each step hands its accumulator on unchanged.
 */
object oc {
    @JvmField
    val g: (Any?, Any?) -> Any? = { found, _ -> found }

    @JvmField
    val j: (Any?, Any?) -> Any? = { count, _ -> count }

    @JvmField
    val k: (Any?, Any?) -> Any? = { found, _ -> found }

    @JvmField
    val l: (Any?, Any?) -> Any? = { state, _ -> state }
}

/** The saved thread-local values of [a]'s elements, one slot per element. */
class qd0(
    count: Int,
    @JvmField val a: wf,
) {
    @JvmField
    val b = arrayOfNulls<Any>(count)
}

/** Receives a block's result, in its context. */
interface ca {
    val context: wf

    fun resumeWith(result: Any?)
}

/** Runs a block in the caller's own context and hands its result to [f]. */
class r60(
    @JvmField val f: ca,
    override val context: wf,
) : ca {
    override fun resumeWith(result: Any?) = f.resumeWith(result)
}

/** Runs a block in a context whose dispatcher is the caller's, and hands its result to [f]. */
class zf0(
    @JvmField val e: wf,
    @JvmField val f: ca,
) : ca {
    override val context: wf get() = e

    override fun resumeWith(result: Any?) = f.resumeWith(result)
}

/**
 * Runs a block under another dispatcher. decision is 0 until either the caller suspends (1) or
 * the result arrives first (2); a result that comes after the caller suspended resumes [f].
 */
class zh(
    @JvmField val f: ca,
    override val context: wf,
) : ca {
    @Volatile
    @JvmField
    var decision = 0

    @Volatile
    private var state: Any? = null

    fun C(): Any? = state

    override fun resumeWith(result: Any?) {
        state = result
        if (!g.compareAndSet(this, 0, 2)) {
            f.resumeWith(result)
        }
    }

    companion object {
        @JvmField
        val g: AtomicIntegerFieldUpdater<zh> = AtomicIntegerFieldUpdater.newUpdater(zh::class.java, "decision")
    }
}

/** Starts a block in the current thread and returns what it returns. */
object xe0 {
    @JvmStatic
    fun O(
        coroutine: ca,
        receiver: Any?,
        block: (Any?, ca) -> Any?,
    ): Any? = block.invoke(receiver, coroutine)
}

/** Starts a block and hands its result, or what it threw as an sc, to [completion]. */
object s7 {
    @JvmStatic
    fun O(
        block: (Any?, ca) -> Any?,
        receiver: Any?,
        completion: ca,
    ) {
        val result =
            try {
                block.invoke(receiver, completion)
            } catch (e: Throwable) {
                sc(e)
            }
        if (result !== CoroutineSingletons.COROUTINE_SUSPENDED) {
            completion.resumeWith(result)
        }
    }
}

/** A result still waiting to be taken out of its box. */
class wq(
    @JvmField val a: Any?,
)

/** A block that ended by throwing [a]. */
class sc(
    @JvmField val a: Throwable,
)

/** A scope: b() is its context. */
interface fg {
    fun b(): wf
}

/** The empty context. */
object ak {
    @JvmField
    val c = wf(emptyMap())
}

/** The default dispatcher: the common pool, under the dispatcher key. */
object bi {
    @JvmField
    val a = wf(mapOf(DispatcherKeys.dispatcherKey to ForkJoinPool.commonPool()))
}

/** A launched block: it runs on its context's dispatcher and keeps the result it ends with. */
class t80(
    override val context: wf,
    @JvmField val a: Boolean,
) : ca {
    @Volatile
    @JvmField
    var b: Any? = null

    override fun resumeWith(result: Any?) {
        b = result
    }

    fun T(
        start: CoroutineStart,
        receiver: Any?,
        block: (Any?, ca) -> Any?,
    ) {
        val executor = context.k(DispatcherKeys.dispatcherKey) as Executor?
        if (executor == null) {
            s7.O(block, receiver, this)
        } else {
            executor.execute { s7.O(block, receiver, this) }
        }
    }
}

/** A channel buffering up to [a] elements. */
open class a9(
    @JvmField val a: Int,
)

/** The default buffer size of a channel, read from a system property. */
object na {
    @JvmField
    val b = DiagnosticsUtil.getIntSystemProperty("kotlinx.coroutines.channels.defaultBuffer", 64, 0)
}

/** A channel that handles a full buffer as [b] says. */
class sd(
    capacity: Int,
    @JvmField val b: BufferOverflow,
) : a9(capacity)
