/*
 * What FlowEmitter sends and yields with: the receiving source, the sent value, the context and
 * continuation of a suspended emit, and the dispatcher that resumes it.
 */
package unnamed

/** Receives values sent with the caller's continuation. */
interface FlowSource {
    fun send(
        value: Any?,
        completion: Continuation<Any?>,
    ): Any?
}

/** A value sent with the capacity of the emitter that sent it. */
class FlowValueWrapper(
    @JvmField val capacity: Int,
    @JvmField val value: Any?,
)

/** The context a continuation runs in: its elements by key. */
class CoroutineContextImpl(
    @JvmField val elements: Map<Any?, Any?>,
) {
    fun get(key: Any?): Any? = elements[key]

    fun plus(element: DefaultDispatcherPolicy): CoroutineContextImpl = CoroutineContextImpl(elements + (element.key to element))

    companion object {
        /** The keys under which a context holds its job and its dispatcher. */
        @JvmField
        val JOB_KEY: Any = "Job"

        @JvmField
        val DISPATCHER_KEY: Any = "Dispatcher"
    }
}

/**
 * Marks a context in which a dispatch only yields. A dispatcher that schedules nothing there sets
 * [dispatcherWasUnconfined].
 */
class DefaultDispatcherPolicy(
    @JvmField val key: Any,
) {
    @JvmField
    var dispatcherWasUnconfined = false

    companion object {
        @JvmField
        val KEY = Any()
    }
}

/** A job; a cancelled one is no longer active. */
interface JobHandle {
    fun isActive(): Boolean
}

/** A job that says why it was cancelled. */
interface CancellationError {
    fun cancellationException(): Throwable
}

/** Runs continuations. */
interface ContinuationDispatcher {
    fun isDispatchNeeded(): Boolean

    fun dispatch(
        context: CoroutineContextImpl,
        task: Runnable,
    )
}

/** A suspend function's continuation: its context, and the caller it resumes when done. */
abstract class ContinuationImpl(
    @JvmField val completion: Continuation<Any?>?,
    @JvmField val context: CoroutineContextImpl,
) : Continuation<Any?> {
    constructor(completion: ContinuationImpl) : this(completion, completion.context)

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Any?) = resumeStep(completion) { invokeSuspend(result) }
}

/** FlowEmitter.emit's progress: its label, and the result it is resumed with. */
class EmitContinuation(
    @JvmField val emitter: FlowEmitter,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    @JvmField
    var label = 0

    @JvmField
    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return emitter.emit(null, this)
    }
}

/** A continuation that [dispatcher] resumes with [state]. */
class DispatchedContinuation(
    @JvmField val dispatcher: ContinuationDispatcher,
    @JvmField val continuation: Continuation<Any?>,
) : Continuation<Any?>, Runnable {
    @JvmField
    var state: Any? = null

    @JvmField
    var resumeMode = 0

    override fun resumeWith(result: Any?) = continuation.resumeWith(result)

    override fun run() = continuation.resumeWith(state)
}
