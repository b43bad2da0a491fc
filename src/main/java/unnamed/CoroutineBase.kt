/*
 * Coroutine bodies in the Java helpers' form: a coroutine that hands its result on, the frames of
 * its callers, and the blocks of four arguments that validate a login.
 */
package unnamed

/** Receives a result: a value, or a FailedValue. */
interface Resumable {
    fun resumeWith(result: Any?)
}

/** A caller in a chain of suspended calls. */
interface StackFrame {
    fun getCallerFrame(): StackFrame?
}

/**
 * A coroutine running in [context]. Its result goes through afterCompletion when it may pass
 * through a dispatcher (isInterceptable), otherwise straight to resumeUnintercepted.
 */
abstract class CoroutineBase(
    @JvmField val context: CoroutineContextImpl,
    @JvmField val active: Boolean,
) : Resumable {
    open fun afterCompletion(state: Any?) {}

    open fun isInterceptable(): Boolean = false

    open fun resumeUnintercepted(state: Any?) = afterCompletion(state)

    override fun resumeWith(result: Any?) = if (isInterceptable()) afterCompletion(result) else resumeUnintercepted(result)
}

object CoroutineUtils {
    /** [resumable] resumed through the dispatcher of its context, or itself when there is none. */
    @JvmStatic
    fun intercepted(resumable: Resumable): Resumable {
        val context = (resumable as? CoroutineBase)?.context ?: return resumable
        val dispatcher = context.get(CoroutineContextImpl.DISPATCHER_KEY) as ContinuationDispatcher? ?: return resumable
        return object : Resumable {
            override fun resumeWith(result: Any?) = dispatcher.dispatch(context) { resumable.resumeWith(result) }
        }
    }

    @JvmStatic
    fun resumeCancellable(
        result: Any?,
        resumable: Resumable,
    ) = resumable.resumeWith(result)

    /** A coroutine's final state as a result: one that ended by throwing becomes a failure. */
    @JvmStatic
    fun recoverResult(state: Any?): Any? = if (state is CompletedExceptionally) FailedValue(state.cause) else state
}

/** Where a block's result goes. */
interface ParentContinuation {
    fun resumeWith(result: Any?)
}

/** A suspendable block of [arity] arguments that runs from invokeSuspend. */
abstract class SuspendBlock(
    @JvmField val arity: Int,
    @JvmField val completion: ParentContinuation?,
) {
    abstract fun invokeSuspend(result: Any?): Any?
}

/** A block of four arguments. */
interface QuadFunction

/** A login's problem: [code], and the auth key it concerns, if any. */
class AuthStatus(
    @JvmField val code: String?,
    @JvmField val authKey: String?,
)
