/*
 * Emits the current value of a StateHolder once to a collector and then clears that value to null,
 * continuing after a suspended emit through label 1.
 */
package unnamed

class NetmapStateCollector(
    completion: Continuation<Any?>?,
    @JvmField val collector: FlowCollector,
    @JvmField val stateHolder: StateHolder,
) : SuspendLambda(1, completion), Function1<Any?, Any?> {
    @JvmField
    var label = 0

    override fun create(completion: Continuation<Any?>): Continuation<Any?> =
        NetmapStateCollector(completion, collector, stateHolder)

    override fun invoke(completion: Any?): Any? =
        (create(completion as Continuation<Any?>) as NetmapStateCollector).invokeSuspend(UnitValue.INSTANCE)

    public override fun invokeSuspend(result: Any?): Any? {
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                Checks.throwOnFailure(result)
                val value = stateHolder.value
                // the sentinel is emitted as null
                val emitted = if (value === StateDefaults.NULL) null else value
                // Setting label before emitting makes a resume skip the read and emit, and
                // continue to the clearing step.
                label = 1
                if (collector.emit(emitted, this) === suspended) {
                    return suspended
                }
            }
            1 -> Checks.throwOnFailure(result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Clearing only after the emit has returned, or has resumed past the outcome check, means
        // a held value is not dropped before it is delivered.
        stateHolder.value = null
        return UnitValue.INSTANCE
    }
}
