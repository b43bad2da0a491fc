/*
 * Debounces an upstream source. A producer coroutine pushes source values into a queue, and the
 * loop emits the pending value only when the configured timeout passes with no newer value. The
 * shared out holder stores that pending value: null means nothing is pending, NULL_VALUE stands
 * for a real null, and DONE ends the loop. Each pass selects between the timeout and the next
 * received value, and both handlers get the collector and out.
 */
package unnamed

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

class DebouncedCollector(private val config: DebounceConfig, private val source: ValueSource) {
    /** run for a collector that takes the caller's continuation; returns when the source ends. */
    fun collectInto(scope: CoroutineScope, collector: FlowCollector, continuation: Continuation<Any?>): Any? {
        runBlocking {
            run(scope, object : ValueCollector {
                override suspend fun emit(value: Any?) {
                    collector.emit(value, continuation)
                }
            })
        }
        return UnitValue.INSTANCE
    }

    suspend fun run(scope: CoroutineScope, collector: ValueCollector) {
        // Starts a producer that pushes upstream values into a rendezvous queue
        val queue = CoroutineHelpers.newQueue(Channel.RENDEZVOUS, 4)
        val parentContext = ContextHelpers.newContext(scope.coroutineContext, EmptyCoroutineContext, true)
        // When the scope's context has no dispatcher of its own, the default dispatcher is added
        // so the producer has one to run on.
        val context = if (parentContext !== AppDispatchers.default && parentContext[ContinuationInterceptor] == null) {
            parentContext + AppDispatchers.default
        } else {
            parentContext
        }
        val producer = ProducerJob(context, queue)
        // The producer starts before the loop, so values can reach the queue while the loop waits
        // in select.
        producer.start(StartMode.DEFAULT, producer) { AppsLoader.collectStates(source, this) }

        val out = StateHolder()
        while (true) {
            val current = out.value
            // DONE is the end marker; returning here ends collection.
            if (current === FlowSupport.DONE) {
                return
            }
            val timeout = LongHolder()
            // The timeout is read only while a value is pending and is checked on every pass, so a
            // negative config fails here.
            if (current != null) {
                timeout.value = config.timeoutMillis
                require(timeout.value >= 0L) { "Debounce timeout should not be negative" }
                // A zero timeout turns debouncing off: the pending value is emitted at once and
                // cleared.
                if (timeout.value == 0L) {
                    var pending = out.value
                    // The marker is turned back into null for the collector, because a plain null
                    // in out means nothing is pending.
                    if (pending === FlowSupport.NULL_VALUE) {
                        pending = null
                    }
                    collector.emit(pending)
                    out.value = null
                }
            }

            // Waits for either the debounce timeout or the next upstream value
            val selection = Selection(coroutineContext)
            // The timeout clause is registered only while a value is still pending; after a
            // zero-timeout emit, only the receive clause waits.
            if (out.value != null) {
                selection.register(
                    SelectClause(
                        selection,
                        TimeoutClause(timeout.value),
                        TimeoutRegistration.INSTANCE,
                        TimeoutResult.INSTANCE,
                        ContextHelpers.NO_PARAM,
                        TimeoutHandler(null, collector, out),
                        null,
                    ),
                    false,
                )
            }
            val receive = producer.receiveClause()
            selection.register(
                SelectClause(
                    selection,
                    receive.first as BufferedQueue,
                    ReceiveRegistration.INSTANCE,
                    ReceiveResult.INSTANCE,
                    null,
                    ReceiveHandler(null, collector, out),
                    receive.second as Function3<Any?, Any?, Any?, Any?>?,
                ),
                false,
            )
            // If the selection state already holds a clause, the select finishes without
            // suspending; otherwise it suspends until one clause fires.
            if (Selection.STATE.get(selection) is SelectClause) {
                selection.completeSelect()
            } else {
                selection.awaitSelect()
            }
        }
    }
}
