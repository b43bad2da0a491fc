/*
 * Suspendable blocks written as state machines: invokeSuspend runs the block from its label and
 * returns its result, or COROUTINE_SUSPENDED when a callee will resume it later through
 * resumeWith; the result then goes on to the completion.
 */
package unnamed

/** Receives the result of a suspended step: a value, or a FailedValue. */
interface Continuation<in T> {
    fun resumeWith(result: Any?)
}

abstract class SuspendLambda(
    @JvmField val arity: Int,
    @JvmField val completion: Continuation<Any?>?,
) : Continuation<Any?> {
    open fun create(
        value: Any?,
        completion: Continuation<Any?>,
    ): Continuation<Any?> = throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

    open fun create(completion: Continuation<Any?>): Continuation<Any?> =
        throw UnsupportedOperationException("create(Continuation) has not been overridden")

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Any?) = resumeStep(completion) { invokeSuspend(result) }
}

/** Runs one step of a state machine; unless it suspended, its result or failure goes to [completion]. */
internal fun resumeStep(
    completion: Continuation<Any?>?,
    step: () -> Any?,
) {
    val outcome =
        try {
            step()
        } catch (e: Throwable) {
            FailedValue(e)
        }
    if (outcome !== CoroutineSingletons.COROUTINE_SUSPENDED) {
        completion?.resumeWith(outcome)
    }
}

enum class CoroutineSingletons { COROUTINE_SUSPENDED }

enum class UnitValue { INSTANCE }
