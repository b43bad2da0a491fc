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

/**
 * A context: fold goes over its elements, plus adds another context's elements, get finds one by
 * key.
 */
open class CoroutineContextMap(
    @JvmField val elements: Map<Any?, Any?>,
) {
    fun fold(
        initial: Any?,
        operation: (Any?, Any?) -> Any?,
    ): Any? = elements.values.fold(initial, operation)

    fun plus(context: CoroutineContextMap): CoroutineContextMap =
        if (context.elements.isEmpty()) this else CoroutineContextMap(elements + context.elements)

    fun get(key: Any?): Any? = elements[key]
}

/**
 * Fold steps over a context's elements: whether one is copied into a child (hasCopyableElements),
 * how many keep thread-local state (countAll), the first of those (findOne) and the update of
 * each (updateState). No element of this context keeps thread-local state or is copied, so each
 * step hands its accumulator on unchanged.
 */
object ContextFolds {
    @JvmField
    val hasCopyableElements: (Any?, Any?) -> Any? = { found, _ -> found }

    @JvmField
    val countAll: (Any?, Any?) -> Any? = { count, _ -> count }

    @JvmField
    val findOne: (Any?, Any?) -> Any? = { found, _ -> found }

    @JvmField
    val updateState: (Any?, Any?) -> Any? = { state, _ -> state }

    /** [context] with [added]'s elements; no element here is copied into a child context. */
    @JvmStatic
    fun foldCopies(
        context: CoroutineContextMap,
        added: CoroutineContextMap,
        isNewCoroutine: Boolean,
    ): CoroutineContextMap = context.plus(added)
}

/** The saved thread-local values of [context]'s elements, one slot per element. */
class ThreadState(
    count: Int,
    @JvmField val context: CoroutineContextMap,
) {
    @JvmField
    val values = arrayOfNulls<Any>(count)
}

/** Receives a block's result, in its context. */
interface ContextContinuation {
    val context: CoroutineContextMap

    fun resumeWith(result: Any?)
}

/** Runs a block in the caller's own context and hands its result to [completion]. */
class SameContextCoroutine(
    @JvmField val completion: ContextContinuation,
    override val context: CoroutineContextMap,
) : ContextContinuation {
    override fun resumeWith(result: Any?) = completion.resumeWith(result)
}

/**
 * Runs a block in a context whose dispatcher is the caller's, and hands its result to
 * [completion].
 */
class UndispatchedCoroutine(
    @JvmField val coroutineContext: CoroutineContextMap,
    @JvmField val completion: ContextContinuation,
) : ContextContinuation {
    override val context: CoroutineContextMap get() = coroutineContext

    override fun resumeWith(result: Any?) = completion.resumeWith(result)
}

/**
 * Runs a block under another dispatcher. decision is 0 until either the caller suspends (1) or
 * the result arrives first (2); a result that comes after the caller suspended resumes
 * [completion].
 */
class DispatchedCoroutine(
    @JvmField val completion: ContextContinuation,
    override val context: CoroutineContextMap,
) : ContextContinuation {
    @Volatile
    @JvmField
    var decision = 0

    @Volatile
    private var state: Any? = null

    fun getState(): Any? = state

    override fun resumeWith(result: Any?) {
        state = result
        if (!decisionUpdater.compareAndSet(this, 0, 2)) {
            completion.resumeWith(result)
        }
    }

    companion object {
        @JvmField
        val decisionUpdater: AtomicIntegerFieldUpdater<DispatchedCoroutine> =
            AtomicIntegerFieldUpdater.newUpdater(DispatchedCoroutine::class.java, "decision")
    }
}

/** Starts a block in the current thread and returns what it returns. */
object Undispatched {
    @JvmStatic
    fun startUndispatchedOrReturn(
        coroutine: ContextContinuation,
        receiver: Any?,
        block: (Any?, ContextContinuation) -> Any?,
    ): Any? = block.invoke(receiver, coroutine)
}

/**
 * Starts a block and hands its result, or what it threw as a CompletedExceptionally, to
 * [completion].
 */
object Cancellable {
    @JvmStatic
    fun startCoroutineCancellable(
        block: (Any?, ContextContinuation) -> Any?,
        receiver: Any?,
        completion: ContextContinuation,
    ) {
        val result =
            try {
                block.invoke(receiver, completion)
            } catch (e: Throwable) {
                CompletedExceptionally(e)
            }
        if (result !== CoroutineSingletons.COROUTINE_SUSPENDED) {
            completion.resumeWith(result)
        }
    }
}

/** A result still waiting to be taken out of its box. */
class IncompleteStateBox(
    @JvmField val state: Any?,
)

/** A block that ended by throwing [cause]. */
class CompletedExceptionally(
    @JvmField val cause: Throwable,
)

/** A scope: coroutineContext() is its context. */
interface ContextScope {
    fun coroutineContext(): CoroutineContextMap
}

/** The empty context. */
object EmptyContext {
    @JvmField
    val context = CoroutineContextMap(emptyMap())
}

/** The default dispatcher: the common pool, under the dispatcher key. */
object DefaultDispatcher {
    @JvmField
    val context = CoroutineContextMap(mapOf(CoroutineContextImpl.DISPATCHER_KEY to ForkJoinPool.commonPool()))
}

/** A launched block: it runs on its context's dispatcher and keeps the result it ends with. */
class StandaloneCoroutine(
    override val context: CoroutineContextMap,
    @JvmField val active: Boolean,
) : ContextContinuation {
    @Volatile
    @JvmField
    var result: Any? = null

    override fun resumeWith(result: Any?) {
        this.result = result
    }

    fun start(
        start: CoroutineStart,
        receiver: Any?,
        block: (Any?, ContextContinuation) -> Any?,
    ) {
        val executor = context.get(CoroutineContextImpl.DISPATCHER_KEY) as Executor?
        if (executor == null) {
            Cancellable.startCoroutineCancellable(block, receiver, this)
        } else {
            executor.execute { Cancellable.startCoroutineCancellable(block, receiver, this) }
        }
    }
}

/** A channel buffering up to [capacity] elements. */
open class BufferedChannel(
    @JvmField val capacity: Int,
)

/** The default buffer size of a channel, read from a system property. */
object ChannelDefaults {
    @JvmField
    val DEFAULT_CAPACITY = DiagnosticsUtil.getIntSystemProperty("kotlinx.coroutines.channels.defaultBuffer", 64, 0)
}

/** A channel that handles a full buffer as [onBufferOverflow] says. */
class ConflatedBufferedChannel(
    capacity: Int,
    @JvmField val onBufferOverflow: BufferOverflow,
) : BufferedChannel(capacity)
