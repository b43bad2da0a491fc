/*
 * A value that readers take the current state from and writers replace; collectors get the
 * current value and then each change.
 */
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

class MutableStateHolder<T>(
    value: T,
) : NotifierState, ValueSource {
    @JvmField
    val flow = MutableStateFlow(value)

    var value: T
        get() = flow.value
        set(value) {
            flow.value = value
        }

    override fun value(): Any? = flow.value

    override suspend fun collect(collector: ValueCollector) {
        flow.collect { collector.emit(it) }
    }
}

/** A state whose current value can be read. */
interface NotifierState {
    fun value(): Any?
}

/** A source of values that hands each to a collector. */
interface ValueSource {
    suspend fun collect(collector: ValueCollector)
}

/** Receives the values of a source. */
interface ValueCollector {
    suspend fun emit(value: Any?)
}
