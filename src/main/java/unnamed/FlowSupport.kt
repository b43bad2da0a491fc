/*
 * Flows of values for the Tailscale plugin's helpers: the first value of a source, sources
 * combined through a transform, a producer that sends a source's values into a queue, and the
 * select between the queue and a timeout that DebouncedCollector waits on.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

object FlowSupport {
    /** Ends a debounced collection. */
    @JvmField
    val DONE = Any()

    /** Stands for a real null where null means "nothing". */
    @JvmField
    val NULL_VALUE = Any()

    suspend fun awaitFirst(source: ValueSource): Any? = asFlow(source).first()

    fun asFlow(source: ValueSource) =
        flow<Any?> {
            val out = this
            source.collect(
                object : ValueCollector {
                    override suspend fun emit(value: Any?) = out.emit(value)
                },
            )
        }
}

/** A source as it is. */
class SourceWrapper(
    @JvmField val source: ValueSource,
    @JvmField val mode: Int,
) : ValueSource by source

/**
 * The latest values of [sources], combined by [transform] whenever one changes; a null result is
 * left out. [tag] names the kind of combination.
 */
class CombinedSource(
    @JvmField val tag: Int,
    @JvmField val sources: Array<ValueSource>,
    @JvmField val transform: CombineTransform,
) : ValueSource {
    override suspend fun collect(collector: ValueCollector) {
        combine(sources.map { FlowSupport.asFlow(it) }) { transform.invoke(it) }
            .collect { if (it != null) collector.emit(it) }
    }
}

/**
 * Of the notifier's state, login URL and error message, the first combination that differs from
 * [state] and [error]: the new state, a login URL to browse to, or another error.
 */
class CombineTransform(
    @JvmField val state: String,
    @JvmField val error: String,
    @JvmField val completion: Continuation<Any?>?,
) {
    fun invoke(values: Array<Any?>): Any? {
        val current = values[0]?.toString()
        val url = values[1] as String?
        val err = values[2] as String?
        if (current == state && url == null && (err == null || err == error)) return null
        return JsonMap().put("state", current).put("browseToURL", url).put("error", err)
    }
}

/** A scope that sends values. */
interface SendScope {
    suspend fun send(value: Any?)
}

/** Sends each collected value through [producer]. */
class SendingCollector(
    @JvmField val producer: SendScope,
    @JvmField val mode: Int,
) : ValueCollector {
    override suspend fun emit(value: Any?) = producer.send(value)
}

/** A queue of values between coroutines, holding up to its capacity. */
class BufferedQueue(
    capacity: Int,
) {
    @JvmField
    val channel = Channel<Any?>(capacity)
}

/** Receives from a queue. */
interface ValueChannel {
    /** The queue to receive from, and what to do with a value the select drops (none here). */
    fun receiveClause(): Pair<Any?, Any?>
}

enum class StartMode { DEFAULT }

/** Runs a block that sends into [queue] in [context]; the queue is closed when the block ends. */
class ProducerJob(
    private val context: CoroutineContext,
    private val queue: BufferedQueue,
) : SendScope, ValueChannel {
    fun start(
        mode: StartMode,
        receiver: ProducerJob,
        block: suspend ProducerJob.() -> Unit,
    ) {
        CoroutineScope(context).launch(start = CoroutineStart.DEFAULT) {
            try {
                receiver.block()
            } finally {
                queue.channel.close()
            }
        }
    }

    override suspend fun send(value: Any?) = queue.channel.send(value)

    override fun receiveClause(): Pair<Any?, Any?> = Pair(queue, null)
}

object CoroutineHelpers {
    /** A queue of [capacity] (0 hands each value over directly); [flags] are not used. */
    @JvmStatic
    fun newQueue(
        capacity: Int,
        flags: Int,
    ): BufferedQueue = BufferedQueue(capacity)

    suspend fun runOn(
        context: CoroutineContext,
        block: suspend CoroutineScope.() -> Any?,
    ): Any? = kotlinx.coroutines.withContext(context, block)
}

object ContextHelpers {
    @JvmField
    val NO_PARAM = Any()

    /** [context] with [added]'s elements. */
    @JvmStatic
    fun newContext(
        context: CoroutineContext,
        added: CoroutineContext,
        isNewCoroutine: Boolean,
    ): CoroutineContext = context + added
}

object AppDispatchers {
    @JvmField
    val default = Dispatchers.Default

    @JvmField
    val io = Dispatchers.IO
}

/** A debounce's wait after each value. */
class DebounceConfig(
    @JvmField val timeoutMillis: Long,
)

class StateHolder {
    @JvmField
    var value: Any? = null
}

class LongHolder {
    @JvmField
    var value = 0L
}

class TimeoutClause(
    @JvmField val millis: Long,
)

enum class TimeoutRegistration { INSTANCE }

enum class TimeoutResult { INSTANCE }

enum class ReceiveRegistration { INSTANCE }

enum class ReceiveResult { INSTANCE }

/** When the timeout passes: the pending value goes to [collector] and is cleared. */
class TimeoutHandler(
    @JvmField val completion: Continuation<Any?>?,
    @JvmField val collector: ValueCollector,
    @JvmField val out: StateHolder,
) {
    suspend fun invoke() {
        val pending = out.value
        collector.emit(if (pending === FlowSupport.NULL_VALUE) null else pending)
        out.value = null
    }
}

/** A received value becomes the pending one; a closed queue sends the pending value and ends. */
class ReceiveHandler(
    @JvmField val completion: Continuation<Any?>?,
    @JvmField val collector: ValueCollector,
    @JvmField val out: StateHolder,
) {
    suspend fun invoke(result: ChannelResult<Any?>) {
        if (result.isClosed) {
            val pending = out.value
            if (pending != null) collector.emit(if (pending === FlowSupport.NULL_VALUE) null else pending)
            out.value = FlowSupport.DONE
        } else {
            out.value = result.getOrNull() ?: FlowSupport.NULL_VALUE
        }
    }
}

/** One clause of a [selection]: what it waits on ([clause]) and its [handler]. */
class SelectClause(
    @JvmField val selection: Selection,
    @JvmField val clause: Any,
    @JvmField val registration: Any,
    @JvmField val result: Any,
    @JvmField val param: Any?,
    @JvmField val handler: Any,
    @JvmField val onCancel: Function3<Any?, Any?, Any?, Any?>?,
)

/** Waits for the first of its clauses; state holds a clause that is already chosen. */
class Selection(
    @JvmField val context: CoroutineContext,
) {
    @Volatile
    @JvmField
    var state: Any? = null

    private val clauses = ArrayList<SelectClause>()

    fun register(
        clause: SelectClause,
        reregister: Boolean,
    ) {
        clauses.add(clause)
    }

    /** Runs the handler of the clause already chosen. */
    suspend fun completeSelect() {
        run(state as SelectClause, null)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun awaitSelect() {
        val (chosen, value) =
            select<Pair<SelectClause, Any?>> {
                for (c in clauses) {
                    when (val waitOn = c.clause) {
                        is TimeoutClause -> onTimeout(waitOn.millis) { Pair(c, null) }
                        is BufferedQueue -> waitOn.channel.onReceiveCatching { Pair(c, it) }
                    }
                }
            }
        state = chosen
        run(chosen, value)
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun run(
        chosen: SelectClause,
        value: Any?,
    ) {
        when (val handler = chosen.handler) {
            is TimeoutHandler -> handler.invoke()
            is ReceiveHandler -> handler.invoke(value as ChannelResult<Any?>)
        }
    }

    companion object {
        @JvmField
        val STATE: AtomicReferenceFieldUpdater<Selection, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(Selection::class.java, Any::class.java, "state")
    }
}
