/*
 * Wraps each emitted value with a fixed capacity and sends it to a FlowSource, then yields by
 * redispatching its own continuation before emit completes. The EmitContinuation's label carries
 * progress across suspensions: 1 after the send, 2 after the yield.
 */
package unnamed

class FlowEmitter(
    @JvmField val source: FlowSource,
    @JvmField val capacity: Int,
) : FlowCollector {
    /**
     * Returns COROUTINE_SUSPENDED when the send suspends or the yield is scheduled; a resume at
     * label 2 returns Unit.
     */
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? {
        // reuse the continuation of a resumed call, otherwise start a new one
        val emitContinuation =
            if (completion is EmitContinuation && (completion.label and Int.MIN_VALUE) != 0) {
                completion.label -= Int.MIN_VALUE
                completion
            } else {
                EmitContinuation(this, completion as ContinuationImpl)
            }
        val outcome = emitContinuation.result
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        val unit = UnitValue.INSTANCE
        when (emitContinuation.label) {
            0 -> {
                Checks.throwOnFailure(outcome)
                // Every value sent is paired with this emitter's capacity.
                val wrapped = FlowValueWrapper(capacity, value)
                emitContinuation.label = 1
                if (source.send(wrapped, emitContinuation) === suspended) {
                    return suspended
                }
            }
            1 -> Checks.throwOnFailure(outcome)
            2 -> {
                Checks.throwOnFailure(outcome)
                return unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // yield to other coroutines once the value was sent
        emitContinuation.label = 2
        val context = emitContinuation.context
        // A cancelled job throws its cancellation exception here, so no yield is scheduled after
        // cancellation.
        val job = context.get(CoroutineContextImpl.JOB_KEY) as JobHandle?
        if (job != null && !job.isActive()) {
            throw (job as CancellationError).cancellationException()
        }
        // Without a DispatchedContinuation there is nothing to redispatch, so emit finishes
        // without yielding.
        val continuation = ChainCleaner.intercepted(emitContinuation) as? DispatchedContinuation ?: return unit
        val dispatcher = continuation.dispatcher
        if (dispatcher.isDispatchNeeded()) {
            continuation.state = unit
            continuation.resumeMode = 1
            dispatcher.dispatch(context, continuation)
        } else {
            // When no dispatch is needed, the dispatch goes through a context extended with a
            // DefaultDispatcherPolicy. A dispatcher that schedules nothing only marks the policy,
            // and emit then completes without yielding.
            val policy = DefaultDispatcherPolicy(DefaultDispatcherPolicy.KEY)
            val yieldContext = context.plus(policy)
            continuation.state = unit
            continuation.resumeMode = 1
            dispatcher.dispatch(yieldContext, continuation)
            if (policy.dispatcherWasUnconfined) {
                return unit
            }
        }
        // Resumption comes through the dispatched continuation, which re-enters emit at label 2.
        return suspended
    }
}
