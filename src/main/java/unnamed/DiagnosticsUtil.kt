/*
 * Declares an abstract callback class whose companion holds static helpers, most of them for
 * diagnostics: exit records, logcat tails and Java crash files are gathered, formatted and passed
 * through redactSecrets before they become text. writeJavaCrashReport writes nothing until
 * appContext has been set, and the "PID: " line it writes matches the pattern parsePid searches
 * for. Other helpers read assets into text and emit the Capacitor bridge script, walk a table
 * directory in a mapped buffer, build serial descriptors, cache themed ColorStateLists, and wrap
 * tracing and edge effects. Another group runs blocks under a merged context, with
 * updateThreadContext and restoreThreadContext bracketing the call. Static state is limited to
 * appContext and the reflection handles that isTraceEnabled loads lazily.
 */
package unnamed

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.pm.PackageInfo
import android.content.res.AssetManager
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Trace
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.util.TypedValue
import android.webkit.WebView
import android.widget.EdgeEffect

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.regex.Pattern

import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

import net.privarix.app.TailscaleState

import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses must implement all eleven abstract members below; every companion helper is static
 * and needs no instance.
 */
abstract class DiagnosticsUtil {
    abstract fun setNext(
        waiter: Waiter,
        next: Waiter,
    )

    abstract fun setThread(
        waiter: Waiter,
        thread: Thread,
    )

    abstract fun updateListener(
        owner: AbstractFuture,
        listener: Listener,
    ): Boolean

    /**
     * The Boolean result lets a caller loop until its compare-and-set succeeds; the swap condition
     * itself is left to the subclass.
     */
    abstract fun compareAndSetValue(
        owner: AbstractFuture,
        expected: Any?,
        updated: Any?,
    ): Boolean

    abstract fun compareAndSetWaiter(
        owner: AbstractFuture,
        expected: Waiter,
        updated: Waiter,
    ): Boolean

    abstract fun onClosed(
        webSocket: WebSocket,
        code: Int,
        reason: String,
    )

    abstract fun onClosing(
        webSocket: WebSocket,
        code: Int,
        reason: String,
    )

    /**
     * response is nullable here, while onOpen always receives a non-null one.
     */
    abstract fun onFailure(
        webSocket: WebSocket,
        t: Throwable,
        response: Response?,
    )

    /**
     * The two onMessage overloads differ only in payload type, String versus ByteString, and
     * subclasses must implement both.
     */
    abstract fun onMessage(
        webSocket: WebSocket,
        text: String,
    )

    abstract fun onMessage(
        webSocket: WebSocket,
        bytes: ByteString,
    )

    abstract fun onOpen(
        webSocket: WebSocket,
        response: Response,
    )

    companion object {
        @JvmField
        var currentEntry: ListenerEntry? = null

        @JvmField
        var cachedMethod: Method? = null

        @JvmField
        var flag: Boolean = false

        // Read by writeJavaCrashReport, which returns without writing while this is null.
        // @Volatile makes a value set on one thread visible to whatever thread later reports a
        // crash.
        @Volatile
        @JvmField
        var appContext: Context? = null

        // Loaded by reflection on the first isTraceEnabled call below API 29, together with
        // isTagEnabledMethod. Only the null check on isTagEnabledMethod decides whether both are
        // loaded again.
        @JvmField
        var traceTagApp: Long = 0L

        @JvmField
        var isTagEnabledMethod: Method? = null

        @JvmField
        val NO_DECISION = Symbol("NO_DECISION")

        @JvmField
        val REMOVED_TASK = Symbol("REMOVED_TASK")

        @JvmField
        val CLOSED_EMPTY = Symbol("CLOSED_EMPTY")

        @JvmField
        val EMPTY_ENTRY = ListenerEntry(null, null, null)

        @JvmField
        val LOCK = Any()

        // Returned by updateThreadContext for a zero count and recognised by restoreThreadContext
        // through an identity check, so that pair skips the restore step. Because the check uses
        // ===, only this exact instance counts.
        @JvmField
        val NO_THREAD_ELEMENTS = Symbol("NO_THREAD_ELEMENTS")

        @JvmStatic
        fun isUnsafeHttpMethod(method: String): Boolean {
            // The comparison is case-sensitive. Only the exact strings GET and HEAD return false;
            // "get", "POST" or "OPTIONS" all return true.
            return !method.equals("GET") &&
                !method.equals("HEAD")
        }

        @JvmStatic
        fun parsePid(text: String): Int? {
            // MULTILINE lets ^ match at the start of any line, so the PID line can sit anywhere in
            // the text. Only the first match is used.
            val pattern = Pattern.compile("^PID: (\\d+)", Pattern.MULTILINE)
            val matcher = pattern.matcher(text)
            val match: MatcherMatchResult? =
                if (!matcher.find(0)) {
                    null
                } else {
                    MatcherMatchResult(matcher, text)
                }
            if (match != null) {
                // The group list is built on first use and cached on the match object.
                if (match.groupValues == null) {
                    match.groupValues = GroupValues(match)
                }
                val groupValues = match.groupValues as GroupValues
                // Group 1 holds only the digits. For "Time: x\nPID: 1234\n" it is "1234", and
                // whatever toIntOrNull makes of it is returned.
                return groupValues.get(1).toIntOrNull()
            }
            return null
        }

        /**
         * Finds the `meta` table of a font file and returns its emoji metadata record.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readMetadata(buffer: MappedByteBuffer): MetadataList {
            // The duplicate has its own position and byte order, so the seeks and the later switch
            // to little-endian never move or reorder the caller's buffer.
            val buffer2 = buffer.duplicate()
            buffer2.order(ByteOrder.BIG_ENDIAN)
            // Skips four bytes before the 16-bit table count. The mask reads that count as
            // unsigned, so 0xFFFF gives 65535 rather than -1.
            buffer2.position(buffer2.position() + 4)
            val tableCount = buffer2.short.toInt() and 0xffff
            // A count above 100 is rejected before any record is read.
            if (tableCount > 100) {
                throw IOException("Cannot read metadata.")
            }
            buffer2.position(buffer2.position() + 6)
            var metadataOffset = -1L
            var tableIndex = 0
            // Each directory record takes 16 bytes: a tag, four skipped bytes, an unsigned 32-bit
            // offset and four more skipped bytes. The loop stops at the first record whose tag
            // equals the constant.
            while (tableIndex < tableCount) {
                val tag = buffer2.getInt()
                buffer2.position(buffer2.position() + 4)
                val offset = buffer2.getInt().toLong() and 4_294_967_295L
                buffer2.position(buffer2.position() + 4)
                if (1835365473 == tag) {
                    metadataOffset = offset
                    break
                }
                tableIndex++
            }
            if (metadataOffset != -1L) {
                // Adding (offset - position) to position is an absolute seek to the table's
                // offset. For position 76 and offset 1000, the step is 924 and the result is 1000.
                buffer2.position(buffer2.position() + (metadataOffset - buffer2.position()).toInt())
                // Skips a 12-byte header, then reads the unsigned record count.
                buffer2.position(buffer2.position() + 12)
                val recordCount = buffer2.getInt().toLong() and 4_294_967_295L
                var recordIndex = 0
                // Each record takes 12 bytes: tag, data offset and an ignored int. Either of the
                // two tag constants is accepted.
                while (recordIndex < recordCount) {
                    val tag = buffer2.getInt()
                    val dataOffset = buffer2.getInt().toLong() and 4_294_967_295L
                    buffer2.getInt()
                    if (1164798569 == tag || 1701669481 == tag) {
                        // The data offset is relative to the start of the table found above, so
                        // the two offsets are added.
                        buffer2.position((dataOffset + metadataOffset).toInt())
                        val metadata = MetadataList()
                        buffer2.order(ByteOrder.LITTLE_ENDIAN)
                        // From here values are little-endian. The int at the data start is an
                        // offset relative to that start, which gives the absolute tableStart.
                        val tableStartOffset = buffer2.getInt(buffer2.position())
                        val tableStart = buffer2.position() + tableStartOffset
                        metadata.buffer = buffer2
                        metadata.tableStart = tableStart
                        // vtableStart is tableStart minus the signed int stored at tableStart, and
                        // vtableSize is the 16-bit value read at vtableStart. The buffer and both
                        // positions are kept on the result for later reads.
                        metadata.vtableStart = tableStart - buffer2.getInt(tableStart)
                        metadata.vtableSize =
                            (metadata.buffer as ByteBuffer).getShort(metadata.vtableStart).toInt()
                        return metadata
                    }
                    recordIndex++
                }
            }
            // Reached when no directory record or no data record carries a matching tag.
            throw IOException("Cannot read metadata.")
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readAssetText(
            manager: AssetManager,
            path: String,
        ): String {
            // The reader uses the platform default charset and is closed by use, even when reading
            // throws.
            val reader = BufferedReader(InputStreamReader(manager.open(path)))
            reader.use {
                val stringBuilder = StringBuilder()
                while (true) {
                    val line = it.readLine()
                    // readLine strips the line ending, and "\n" is appended after every line. A
                    // file without a final newline therefore gains one, and "\r\n" endings become
                    // "\n".
                    if (line == null) {
                        return stringBuilder.toString()
                    }
                    stringBuilder.append(line)
                    stringBuilder.append("\n")
                }
            }
        }

        /**
         * Best-effort scrubbing of secrets from [text]. Redacts:
         *   - session cookies and tokens: `sessionid=`, `ubus_rpc_session=`,
         *     `sysauth=`, `sysauth_https=`, `sysauth_http=`
         *   - HTTP Basic auth headers: `Authorization: Basic <base64>`
         *   - Tailscale auth keys: `tskey-<anything>`
         *   - Generic `password` / `passwd` / `pass` / `authKey` / `AuthToken` values
         *   - Anything that looks like a 32-char lowercase hex token
         */
        @JvmStatic
        fun redactSecrets(text: String): String {
            var result = text
            // sessionid=..., ubus_rpc_session=..., sysauth=..., sysauth_http=...
            var pattern =
                Pattern.compile(
                    "(sessionid|ubus_rpc_session|sysauth(?:_https?)?)=[^&\\s;\"']+",
                    Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
                )
            // Group 1 keeps the key exactly as written, case included. The value ends at &,
            // whitespace, ; or a quote, so "sysauth_https=abc;path=/" becomes
            // "sysauth_https=<redacted>;path=/".
            result = pattern.matcher(result).replaceAll("$1=<redacted>")
            // Authorization: Basic <b64...>
            pattern = Pattern.compile("(Authorization:\\s*Basic\\s+)\\S+", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
            result = pattern.matcher(result).replaceAll("$1<redacted>")
            // Tailscale auth keys: "tskey-<random>"
            pattern = Pattern.compile("tskey-[A-Za-z0-9_-]+")
            // This pattern has no case-insensitive flag, so only the lowercase prefix "tskey-" is
            // matched.
            result = pattern.matcher(result).replaceAll("tskey-<redacted>")
            // password / authKey / AuthToken / passwd
            pattern =
                Pattern.compile(
                    "((?:password|passwd|pass|authKey|AuthToken)[\"']?\\s*[:=]\\s*[\"']?)[^\"'&\\s,}]+",
                    Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
                )
            // The optional quotes and separator stay in group 1. `"password": "x"` becomes
            // `"password": "<redacted>"`. Because pass is matched as a substring, "bypass=1" is
            // redacted too.
            result = pattern.matcher(result).replaceAll("$1<redacted>")
            // 32-char hex tokens
            pattern = Pattern.compile("\\b[0-9a-f]{32}\\b")
            // Runs last and matches only lowercase hex. Exactly 32 such characters between word
            // boundaries are replaced, while a run of 33 has no boundary after the 32nd and is
            // left alone.
            result = pattern.matcher(result).replaceAll("<redacted-token>")
            return result
        }

        @JvmStatic
        fun restoreThreadContext(
            context: CoroutineContextMap,
            oldState: Any?,
        ) {
            // The sentinel from updateThreadContext makes this a no-op. A ThreadState whose entries
            // array is empty also returns without further work.
            if (oldState !== NO_THREAD_ELEMENTS) {
                if (oldState !is ThreadState) {
                    val element = context.fold(null, ContextFolds.findOne)
                    Objects.requireNonNull(element)
                    throw NullPointerException()
                }
                val entries = oldState.values
                val lastIndex: Int = entries.size - 1
                if (lastIndex >= 0) {
                    // Restoring a thread context element always fails here.
                    throw NullPointerException()
                }
            }
        }

        @JvmStatic
        fun withStep(
            progression: IntProgression,
            step: Int,
        ): SteppedRange {
            // The new step keeps the sign of progression.step, and first and last are copied
            // unchanged. For progression.step = -1 and step = 3 the new step is -3. Zero or a
            // negative step throws.
            if (step > 0) {
                return SteppedRange(
                    progression.first,
                    progression.last,
                    if (progression.step > 0) step else -step,
                )
            } else {
                throw IllegalArgumentException("Step must be positive, was: $step.")
            }
        }

        @JvmStatic
        fun getLongSystemProperty(
            propertyName: String,
            defaultValue: Long,
            minValue: Long,
            maxValue: Long,
        ): Long {
            val property =
                try {
                    System.getProperty(propertyName)
                } catch (unused: SecurityException) {
                    null
                }
            // An absent property, or one hidden by a SecurityException, yields defaultValue. The
            // default is not checked against the range.
            if (property == null) {
                return defaultValue
            }
            // A value toLongOrNull cannot parse throws rather than falling back to the default. A
            // parsed value outside minValue..maxValue throws as well, so "64" with range 1..100
            // returns 64 and "0" throws.
            val value = property.toLongOrNull() ?: throw IllegalStateException("System property '${propertyName}' has unrecognized value '${property}'")
            if (minValue > value || value > maxValue) {
                throw IllegalStateException("System property '$propertyName' should be in range $minValue..$maxValue, but is '$value'")
            }
            return value
        }

        @JvmStatic
        fun getIntSystemProperty(
            propertyName: String,
            defaultValue: Int,
            defaultsMask: Int,
        ): Int =
            getLongSystemProperty(propertyName, defaultValue.toLong(), 1L, if ((defaultsMask and 8) != 0) Int.MAX_VALUE.toLong() else 2_097_150L).toInt()

        @JvmStatic
        fun throwMissingFields(
            seenMask: Int,
            requiredMask: Int,
            descriptor: SerialDescriptor,
        ) {
            val missingFields = ArrayList<Any?>()
            // Bits set in requiredMask but not in seenMask mark the missing element indices.
            var missing = seenMask.inv() and requiredMask
            var index = 0
            while (index < Int.SIZE_BITS) {
                if ((missing and 1) != 0) {
                    missingFields.add(descriptor.getElementName(index))
                }
                // ushr shifts in zeros, so a set sign bit is examined once at index 31 and the
                // loop always ends after 32 rounds.
                missing = missing ushr 1
                index++
            }
            val serialName = descriptor.getSerialName()
            // One name gives the singular message and any other count gives the plural one, which
            // prints the list as brackets.
            val msg =
                if (missingFields.size == 1) {
                    "Field '" +
                        missingFields[0] +
                        "' is required for type with serial name '" +
                        serialName + "', but it was missing"
                } else {
                    "Fields " +
                        missingFields +
                        " are required for type with serial name '" +
                        serialName + "', but they were missing"
                }
            // This method always throws; it never returns normally.
            throw MissingFieldException(missingFields, msg, null)
        }

        @JvmStatic
        fun describeObject(continuation: Continuation<*>): String =
            if (continuation is DispatchedContinuation) {
                continuation.toString()
            } else {
                // If the object's own toString throws, the class name stands in for it, so a
                // description is still produced.
                try {
                    "${continuation}@" + identityHexString(continuation)
                } catch (th: Throwable) {
                    continuation.javaClass.getName() + '@' + identityHexString(continuation)
                }
            }

        @JvmStatic
        fun getLastExitInfo(context: Context): ExitRecord? {
            // Exit records need API 30, so older releases always get null.
            if (Build.VERSION.SDK_INT < 30) return null
            val info = findRelevantExitInfo(context) ?: return null

            val prefs = context.getSharedPreferences("crash_reports", Context.MODE_PRIVATE)
            val lastKnown = prefs.getLong("ackedExitTimestamp", 0L)
            // Records whose timestamp is not later than the value stored under ackedExitTimestamp
            // are skipped. While nothing is stored, the default 0 lets every record through.
            if (info.timestamp <= lastKnown) return null // already acknowledged

            // A trace is read only for ANR records. Any failure while reading leaves the trace
            // null and keeps the record.
            val trace = if (info.reason == ApplicationExitInfo.REASON_ANR) {
                try {
                    info.getTraceInputStream()?.let { input ->
                        input.bufferedReader().use { it.readText().take(20_000) }
                    }
                } catch (th: Throwable) {
                    null
                }
            } else {
                null
            }
            return ExitRecord(
                info.pid,
                info.timestamp,
                when (info.reason) {
                    ApplicationExitInfo.REASON_ANR -> "ANR (not responding)"
                    ApplicationExitInfo.REASON_CRASH -> "CRASH (Java)"
                    ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE (native code, e.g. Go)"
                    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
                    else -> "reason ${info.reason}"
                },
                info.getDescription(),
                info.importance,
                trace,
            )
        }

        @JvmStatic
        fun createRange(
            start: Int,
            endExclusive: Int,
        ): IntRange {
            return when {
                // The given upper bound is exclusive, and the range is built with endExclusive - 1
                // as its inclusive end, so createRange(2, 5) covers 2..4. When endExclusive is
                // Int.MIN_VALUE, endExclusive - 1 would overflow, so IntRange.EMPTY is returned
                // instead.
                endExclusive <= Int.MIN_VALUE -> IntRange.EMPTY
                else -> IntRange(start, endExclusive - 1)
            }
        }

        @JvmStatic
        fun updateThreadContext(
            context: CoroutineContextMap,
            countOrElement: Any?,
        ): Any? {
            var count = countOrElement
            // A null countOrElement means the count is computed by folding context from 0 with
            // ContextFolds.countAll.
            if (count == null) {
                count = context.fold(0, ContextFolds.countAll)!!
            }
            // A zero count returns the sentinel, which restoreThreadContext treats as "nothing to
            // restore".
            if (count == 0) {
                return NO_THREAD_ELEMENTS
            }
            if (count !is Int) {
                Objects.requireNonNull(count)
                throw NullPointerException()
            }
            return context.fold(ThreadState(count, context), ContextFolds.updateState)
        }

        @JvmStatic
        fun withContext(
            addedContext: CoroutineContextMap,
            block: (Any?, ContextContinuation) -> Any?,
            completion: ContextContinuation,
        ): Any? {
            val oldContext = completion.context
            val context =
                if (!(addedContext.fold(false, ContextFolds.hasCopyableElements) as Boolean)) {
                    oldContext.plus(addedContext)
                } else {
                    ContextFolds.foldCopies(oldContext, addedContext, false)
                }
            val job =
                context.get(CoroutineContextImpl.JOB_KEY) as JobHandle?
            if (job != null && !job.isActive()) {
                throw (job as CancellationError).cancellationException()
            } else if (context === oldContext) {
                val coroutine = SameContextCoroutine(completion, context)
                return Undispatched.startUndispatchedOrReturn(
                    coroutine,
                    coroutine,
                    block,
                )
            } else {
                val dispatcherKey = CoroutineContextImpl.DISPATCHER_KEY
                // Same dispatcher element: the block runs in place, and the finally block restores
                // the thread context even when the block throws.
                if (context.get(dispatcherKey) == oldContext.get(dispatcherKey)) {
                    val sameDispatcherCoroutine = UndispatchedCoroutine(context, completion)
                    val coroutineContext = sameDispatcherCoroutine.coroutineContext
                    val oldState = updateThreadContext(coroutineContext, null)
                    try {
                        return Undispatched.startUndispatchedOrReturn(sameDispatcherCoroutine, sameDispatcherCoroutine, block)
                    } finally {
                        restoreThreadContext(coroutineContext, oldState)
                    }
                } else {
                    val dispatchedCoroutine = DispatchedCoroutine(completion, context)
                    Cancellable.startCoroutineCancellable(block, dispatchedCoroutine, dispatchedCoroutine)
                    // Different element: the block is started on a DispatchedCoroutine. State 0 is
                    // moved to 1 by compare-and-set, and the suspension marker is returned. State 2
                    // means getState() is taken now, unwrapped from an IncompleteStateBox, and its
                    // cause thrown if it is a CompletedExceptionally. Any other state throws.
                    do {
                        val state = DispatchedCoroutine.decisionUpdater.get(dispatchedCoroutine)
                        if (state != 0) {
                            if (state != 2) {
                                throw IllegalStateException("Already suspended")
                            }
                            var result =
                                dispatchedCoroutine.getState()
                            val unwrapped = (result as? IncompleteStateBox)?.state
                            if (unwrapped != null) {
                                result = unwrapped
                            }
                            if (result is CompletedExceptionally) {
                                throw result.cause
                            }
                            return result
                        }
                    } while (!DispatchedCoroutine.decisionUpdater.compareAndSet(dispatchedCoroutine, 0, 1))
                    return CoroutineSingletons.COROUTINE_SUSPENDED
                }
            }
        }

        /**
         * Writes the uncaught Java [e] to `files/crash-reports/java-crash.txt`, overwriting any
         * previous one. No-op if no Context has been set.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun writeJavaCrashReport(
            thread: Thread,
            e: Throwable,
        ) {
            // Without a stored context there is no files directory, so nothing is written.
            val context = appContext ?: return
            val stackTrace: StringWriter = StringWriter()
            PrintWriter(stackTrace).use { pw ->
                e.printStackTrace(pw)
            }
            val sb: StringBuilder =
                StringBuilder()
                    .append(
                        run {
                            // Locale.US keeps the digits ASCII on any device. The Z pattern adds
                            // the zone offset of the device's default time zone.
                            val nowMs = System.currentTimeMillis()
                            val fmt =
                                (SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US))
                            val datePart =
                                (fmt.format(Date(nowMs)))
                            "Time: $datePart"
                        },
                    ).append(
                        '\n',
                    ).append(
                        "PID: " +
                            android.os.Process.myPid(),
                    ).append(
                        '\n',
                    ).append(
                        "Thread: " +
                            thread.name,
                    ).append(
                        '\n',
                    )
            // When lastError holds text, it gets its own header line. The header is separated from
            // the stack trace by a blank line.
            val lastErr =
                TailscaleState.lastError.value
            if (lastErr != null) {
                sb.append("Last Tailscale error: $lastErr").append('\n')
            }
            sb.append('\n').append(
                stackTrace.toString(),
            )
            // The result of mkdirs is not checked. If the directory is still missing, writeBytes
            // throws the IOException this method declares.
            val dir =
                context.filesDir.resolve(
                    "crash-reports",
                ).also { it.mkdirs() }
            // Each call replaces the whole file, so only the latest Java crash is kept.
            File(dir, "java-crash.txt").writeBytes(
                sb.toString().toByteArray(Charsets.UTF_8),
            )
        }

        @JvmStatic
        fun createChannel(
            capacity: Int,
            i1: Int,
        ): BufferedChannel {
            return when {
                // BUFFERED and CONFLATED get dedicated setups. Every other value, including other
                // negatives, becomes the BufferedChannel capacity as given.
                capacity == Channel.BUFFERED -> BufferedChannel(ChannelDefaults.DEFAULT_CAPACITY)
                capacity == Channel.CONFLATED -> ConflatedBufferedChannel(1, BufferOverflow.DROP_OLDEST)
                capacity == Channel.RENDEZVOUS -> BufferedChannel(Channel.RENDEZVOUS)
                capacity == Channel.UNLIMITED -> BufferedChannel(Channel.UNLIMITED)
                else -> {
                    BufferedChannel(capacity)
                }
            }
        }

        /**
         * Starts a trace section named [sectionName], truncated to 127 characters.
         */
        @JvmStatic
        fun beginTraceSection(sectionName: String) {
            // Trace.beginSection throws for names longer than 127 characters, so cutting the name
            // keeps this call from failing.
            Trace.beginSection(if (sectionName.length > 127) sectionName.substring(0, 127) else sectionName)
        }

        @JvmStatic
        fun buildClassDescriptor(
            serialName: String,
            typeParameters: Array<SerialDescriptor>,
            builderAction: ClassSerialDescriptorBuilder.() -> Unit,
        ): SerialDescriptorImpl {
            // isBlank rejects the blank name before the builder callback runs.
            if (serialName.isBlank()) {
                throw IllegalArgumentException("Blank serial names are prohibited")
            } else {
                val builder = ClassSerialDescriptorBuilder(serialName)
                // The callback fills builder, and the descriptor's element count is the size of
                // builder.elementNames after it returns.
                builderAction.invoke(builder)
                val length = builder.elementNames.size
                return SerialDescriptorImpl(
                    serialName,
                    StructureKind.CLASS,
                    length,
                    typeParameters.toList(),
                    builder,
                )
            }
        }

        @JvmStatic
        fun buildSerialDescriptor(
            serialName: String,
            kind: DescriptorKind,
            typeParameters: Array<SerialDescriptor>,
            builderAction: ClassSerialDescriptorBuilder.() -> Unit,
        ): SerialDescriptorImpl {
            if (serialName.isBlank()) {
                throw IllegalArgumentException("Blank serial names are prohibited")
            } else if (kind == StructureKind.CLASS) {
                throw IllegalArgumentException("For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead")
            } else {
                val builder = ClassSerialDescriptorBuilder(serialName)
                builderAction.invoke(builder)
                return SerialDescriptorImpl(
                    serialName,
                    kind,
                    builder.elementNames.size,
                    typeParameters.toList(),
                    builder,
                )
            }
        }

        @JvmStatic
        fun coerceInRange(
            value: Int,
            minimumValue: Int,
            maximumValue: Int,
        ): Int =
            if (minimumValue > maximumValue) {
                throw IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum " +
                        maximumValue + " is less than minimum " + minimumValue + ".",
                )
            } else if (value < minimumValue) {
                minimumValue
            } else if (value > maximumValue) {
                maximumValue
            } else {
                value
            }

        @JvmStatic
        fun clampLong(value: Long): Long =
            when {
                // The bounds are ±(2^62 - 1), so Long.MAX_VALUE maps to 4_611_686_018_427_387_903
                // and smaller magnitudes pass through unchanged.
                value < -4_611_686_018_427_387_903 -> -4_611_686_018_427_387_903
                value > 4_611_686_018_427_387_903 -> 4_611_686_018_427_387_903
                else -> value
            }

        /**
         * Formats one exit record as text, with description and trace redacted.
         */
        @JvmStatic
        fun formatExitInfo(record: ExitRecord): String {
            val sb: StringBuilder = StringBuilder()
            sb.append("Reason: " + record.reason).append('\n')
            val ts =
                (SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US))
                    .format(Date(record.timestamp))
            sb.append("Time: $ts").append(
                '\n',
            ).append("PID: " + record.pid).append('\n').append(
                "Importance: " +
                    record.importance,
            ).append('\n')
            // A null description or trace leaves out its whole line.
            record.description?.let {
                sb.append(
                    "Description: ".plus(
                        redactSecrets(it),
                    ),
                ).append('\n')
            }
            record.trace?.let { text ->
                sb.append("Trace:\n")
                // The trace is redacted before it is trimmed.
                sb.append(
                    redactSecrets(text).trim(),
                )
                sb.append('\n')
            }
            return sb.toString()
        }

        /**
         * Plain-text description of the app version, device, ABIs, Google Play services and WebView.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun buildDeviceInfo(context: Context): String {
            val sb: StringBuilder = StringBuilder()
            val pm =
                context.packageManager
            val pkg = "com.google.android.gms"
            val packageInfo: PackageInfo? =
                try {
                    // If the app's own package info fails, the version prints as "?" and the code
                    // as "null", as in "App: pkg ? (null)".
                    pm.getPackageInfo(context.packageName, 0)
                } catch (th: Throwable) {
                    null
                }
            val vCode: Long? =
                if (Build.VERSION.SDK_INT >= 28) {
                    packageInfo?.longVersionCode
                } else {
                    packageInfo?.versionCode?.toLong()
                }
            val pName: String = context.packageName
            var pkgVer: String? = packageInfo?.versionName
            if (packageInfo == null || pkgVer == null) {
                pkgVer = "?"
            }
            sb
                .append("App: $pName $pkgVer ($vCode)")
                .append('\n')
                .append(
                    "Android: " +
                        Build.VERSION.RELEASE +
                        " (API " + Build.VERSION.SDK_INT + ")",
                ).append('\n')
                .append(
                    "Device: " +
                        Build.MANUFACTURER +
                        " " + Build.MODEL + " (" + Build.DEVICE + ")",
                ).append('\n')
                .append("Build: " + Build.DISPLAY)
                .append('\n')
                .append(
                    "ABIs: ".plus(
                        Build.SUPPORTED_ABIS.joinToString(", "),
                    ),
                )
                .append('\n')
            var gmsPresent = "absent"
            try {
                // Any failure of the lookup, such as the package not being installed, leaves the
                // value "absent".
                pm.getPackageInfo(pkg, 0)
                gmsPresent = "present"
            } catch (th: Throwable) {
            }
            sb.append("Google Play services: ".plus(gmsPresent)).append('\n')
            val webViewLine: String? =
                try {
                    val webViewPkg = WebView.getCurrentWebViewPackage()
                    if (webViewPkg != null) {
                        "${webViewPkg.packageName} ${webViewPkg.versionName}"
                    } else {
                        null
                    }
                } catch (th: Throwable) {
                    null
                }
            return sb.append("WebView: ".plus(webViewLine ?: "unknown")).append('\n').toString()
        }

        @JvmStatic
        fun getSerialClass(descriptor: SerialDescriptor): KClass<*>? {
            // WrappedDescriptor wrappers are unwrapped recursively until a ContextDescriptor gives
            // its class. Anything else yields null.
            return when (descriptor) {
                is ContextDescriptor -> descriptor.kClass
                is WrappedDescriptor -> getSerialClass(descriptor.original)
                else -> null
            }
        }

        @JvmStatic
        fun getColorStateListCompat(
            context: Context,
            id: Int,
        ): ColorStateList? {
            val resources: Resources = context.resources
            val theme = context.theme
            val cacheKey = ColorStateListCacheKey(resources, theme)
            val cached: ColorStateList? =
                synchronized(ColorStateListCache.lock) {
                    var found: ColorStateList? = null
                    val sparseArray = ColorStateListCache.caches.get(cacheKey)
                    if (sparseArray != null && sparseArray.size() > 0) {
                        val entry = sparseArray.get(id)
                        if (entry != null) {
                            // An entry is reused only if its configuration equals the current one
                            // and its stored value matches the theme's hashCode, or is 0 when
                            // there is no theme. Any other entry is stale and is removed.
                            if (entry.configuration == resources.configuration &&
                                (theme == null && entry.themeHash == 0 || theme != null && entry.themeHash == theme.hashCode())
                            ) {
                                found = entry.value
                            } else {
                                sparseArray.remove(id)
                            }
                        }
                    }
                    found
                }
            if (cached != null) {
                return cached
            }
            val threadLocal = ColorStateListCache.tempTypedValue
            // One TypedValue per thread is reused across calls rather than allocated each time.
            var tempValue = threadLocal.get()
            if (tempValue == null) {
                tempValue = TypedValue()
                threadLocal.set(tempValue)
            }
            // Passing true resolves references, so the type checked below is the final one.
            resources.getValue(id, tempValue, true)
            val type = tempValue.type
            var resolvedStateList: ColorStateList? = null
            // Plain color values (TYPE_FIRST_COLOR_INT..TYPE_LAST_COLOR_INT) are left to the
            // framework.
            if (type < TypedValue.TYPE_FIRST_COLOR_INT || type > TypedValue.TYPE_LAST_COLOR_INT) {
                val resolvedXml = resources.getXml(id)
                try {
                    resolvedStateList =
                        ColorStateList.createFromXml(
                            resources,
                            resolvedXml,
                            theme,
                        )
                } catch (e: Exception) {
                    // An inflation failure is logged, and the framework call at the end supplies
                    // the list instead.
                    Log.w(
                        "ResourcesCompat",
                        "Failed to inflate ColorStateList, leaving it to the framework",
                        e,
                    )
                }
            }

            return if (resolvedStateList != null) {
                // Only lists inflated here are cached. Results from the framework fallback are
                // fetched again on each call.
                synchronized(ColorStateListCache.lock) {
                    val cache = ColorStateListCache.caches
                    var entries =
                        cache.get(cacheKey)
                    if (entries == null) {
                        entries = SparseArray<ColorStateListCacheEntry>()
                        cache.put(cacheKey, entries)
                    }
                    val newEntry =
                        ColorStateListCacheEntry(
                            resolvedStateList,
                            cacheKey.resources.configuration,
                            theme,
                        )
                    entries.append(id, newEntry)
                }
                resolvedStateList
            } else {
                resources.getColorStateList(
                    id,
                    theme,
                )
            }
        }

        @JvmStatic
        fun getEdgeDistance(effect: EdgeEffect): Float =
            if (Build.VERSION.SDK_INT >= 31) {
                effect.distance
            } else {
                0.0f
            }

        @JvmStatic
        fun getDrawableCompat(
            context: Context,
            id: Int,
        ): Drawable? = context.getDrawable(id)

        @JvmStatic
        fun readAssetsRecursively(
            context: Context,
            path: String,
        ): String {
            val stringBuilder = StringBuilder()
            try {
                // A path with no children is read as a file. An empty directory therefore fails in
                // readAssetText, and the catch returns the text gathered so far, here the empty
                // string.
                val names = context.assets.list(path)!!
                if (names.size <= 0) {
                    return readAssetText(context.assets, path)
                }
                for (name in names) {
                    // Entries ending in .map are skipped. Children are concatenated depth-first in
                    // the order list returns them.
                    if (!name.endsWith(".map")) {
                        stringBuilder.append(readAssetsRecursively(context, "$path/$name"))
                    }
                }
            } catch (e: IOException) {
                // On failure the error is logged, and the text read before it is still returned.
                Logger.error("Unable to read file at path $path", null)
            }
            return stringBuilder.toString()
        }

        @JvmStatic
        fun identityHexString(value: Any?): String =
            Integer.toHexString(
                System.identityHashCode(value),
            )

        @JvmStatic
        fun getJavaClass(kClass: KClass<*>): Class<*> {
            return (kClass as ClassReference).jClass
        }

        @JvmStatic
        fun getBoxedClass(kClass: KClass<*>): Class<*> {
            val jClass = (kClass as ClassReference).jClass
            // Primitive classes map to their boxed types, so int becomes java.lang.Integer and
            // void becomes java.lang.Void. Other classes are returned unchanged.
            return if (jClass.isPrimitive) {
                when (jClass.getName()) {
                    "void" -> Void::class.java
                    "boolean" -> Boolean::class.javaObjectType
                    "double" -> Double::class.javaObjectType
                    "float" -> Float::class.javaObjectType
                    "long" -> Long::class.javaObjectType
                    "int" -> Int::class.javaObjectType
                    "byte" -> Byte::class.javaObjectType
                    "char" -> Char::class.javaObjectType
                    "short" -> Short::class.javaObjectType
                    else -> jClass
                }
            } else {
                jClass
            }
        }

        @JvmStatic
        fun readPublicAssets(
            names: ArrayList<*>,
            context: Context,
        ): String {
            val contents = ArrayList<String>()
            val iterator = names.iterator()
            while (iterator.hasNext()) {
                val name = iterator.next() as String
                try {
                    // Names are looked up under public/. A file that cannot be read is logged and
                    // left out.
                    contents.add(readAssetText(context.assets, "public/$name"))
                } catch (e: IOException) {
                    Logger.error("Unable to read public/$name", null)
                }
            }
            // Each text already ends in "\n", so joining with another "\n" leaves a blank line
            // between files.
            return TextUtils.join("\n", contents)
        }

        @JvmStatic
        fun buildCapacitorPluginJs(plugins: Collection<*>): String {
            val lines = ArrayList<String>()
            val headers = JSONArray()
            lines.add("// Begin: Capacitor Plugin JS")
            for (next in plugins) {
                val plugin = next as PluginHandle
                val pluginId = plugin.id
                val methods = plugin.methods
                // Each plugin starts a function that creates window.Capacitor.Plugins[pluginId]
                // and an addListener forwarding to Capacitor.addListener with that id.
                lines.add(
                    "(function(w) {\nvar a = (w.Capacitor = w.Capacitor || {});\nvar p = (a.Plugins = a.Plugins || {});\nvar t = (p['" +
                        pluginId + "'] = {});\n" +
                        "t.addListener = function(eventName, callback) {\n" +
                        "  return w.Capacitor.addListener('" +
                        pluginId +
                        "', eventName, callback);\n" +
                        "}",
                )
                for (method in methods.values) {
                    val methodName = method.name
                    // addListener and removeListener get no generated function here, but the JSON
                    // loop below still lists them.
                    if (!methodName.equals("addListener") && !methodName.equals("removeListener")) {
                        val methodLines = ArrayList<String>()
                        val params = ArrayList<String>()
                        params.add("_options")
                        val returnType = method.returnType
                        // Every method takes _options, and only the callback return type adds
                        // _callback. A return type other than the three handled ones yields a
                        // function with an empty body.
                        if (returnType.equals("callback")) {
                            params.add("_callback")
                        }
                        methodLines.add(
                            "t['" + methodName + "'] = function(" +
                                TextUtils.join(", ", params) + ") {",
                        )
                        // For plugin Foo and method bar with type promise, the result is "t['bar']
                        // = function(_options) {", then "return w.Capacitor.nativePromise('Foo',
                        // 'bar', _options)", then "}".
                        when (returnType) {
                            "none" -> methodLines.add("return w.Capacitor.nativeCallback('$pluginId', '$methodName', _options)")
                            "callback" -> methodLines.add("return w.Capacitor.nativeCallback('$pluginId', '$methodName', _options, _callback)")
                            "promise" -> methodLines.add("return w.Capacitor.nativePromise('$pluginId', '$methodName', _options)")
                        }
                        methodLines.add("}")
                        lines.add(
                            TextUtils.join(
                                "\n",
                                methodLines,
                            ),
                        )
                    }
                }
                lines.add("})(window);\n")
                val header = JSONObject()
                try {
                    val methodHeaders = JSONArray()
                    header.put("name", pluginId)
                    for (method in methods.values) {
                        val methodHeader = JSONObject()
                        try {
                            val methodName = method.name
                            val returnType = method.returnType
                            methodHeader.put("name", methodName)
                            // rtype is left out for "none". The bar example above adds
                            // {"name":"bar","rtype":"promise"} to Foo's methods array.
                            if (!returnType.equals("none")) {
                                methodHeader.put("rtype", returnType)
                            }
                        } catch (e: JSONException) {
                        }
                        methodHeaders.put(methodHeader)
                    }
                    header.put("methods", methodHeaders)
                } catch (e: JSONException) {
                }
                headers.put(header)
            }
            // After all plugin scripts, the collected headers are assigned to
            // window.Capacitor.PluginHeaders as one JSON array.
            return TextUtils.join(
                "\n",
                lines,
            ) + "\nwindow.Capacitor.PluginHeaders = " + headers.toString() + ";"
        }

        @JvmStatic
        fun isTraceEnabled(): Boolean {
            if (Build.VERSION.SDK_INT >= 29) {
                return Trace.isEnabled()
            }
            return try {
                // Both handles are loaded only while the method handle is null. A failed lookup
                // leaves it null, so the lookup is retried on the next call.
                if (isTagEnabledMethod == null) {
                    traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", *arrayOf<Class<*>>(java.lang.Long.TYPE))
                }
                isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
            } catch (e: Exception) {
                // An exception thrown by isTagEnabled itself is rethrown: RuntimeExceptions
                // unchanged, anything else wrapped. Only reflection failures are logged and give
                // false.
                if (e is InvocationTargetException) {
                    val targetException = e.cause
                    if (targetException is RuntimeException) {
                        throw targetException
                    }
                    throw RuntimeException(targetException)
                }
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e)
                false
            }
        }

        @JvmStatic
        fun findRelevantExitInfo(context: Context): ApplicationExitInfo? {
            if (Build.VERSION.SDK_INT < 30) return null
            val am = context.getSystemService(ActivityManager::class.java) ?: return null
            val history = am.getHistoricalProcessExitReasons(context.packageName, 0, 1)
            val relevant = history.firstOrNull()
            return relevant?.takeIf {
                it.reason == ApplicationExitInfo.REASON_CRASH || it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                    it.reason == ApplicationExitInfo.REASON_ANR || it.reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
            }
        }

        @JvmStatic
        fun launchInScope(
            scope: ContextScope,
            requestedContext: CoroutineContextMap,
            block: (Any?, ContextContinuation) -> Any?,
            defaultsMask: Int,
        ) {
            // Bit 0 of defaultsMask replaces requestedContext with EmptyContext.context, so
            // defaultsMask = 1 ignores the requestedContext argument.
            val context: CoroutineContextMap = if ((defaultsMask and 1) != 0) EmptyContext.context else requestedContext
            var newContext = ContextFolds.foldCopies(scope.coroutineContext(), context, true)
            val fallbackDispatcher = DefaultDispatcher.context
            // A merged context that is not DefaultDispatcher.context and has no dispatcher element
            // gets DefaultDispatcher.context added.
            if (newContext !== fallbackDispatcher && newContext.get(CoroutineContextImpl.DISPATCHER_KEY) == null) {
                newContext = newContext.plus(fallbackDispatcher)
            }
            val coroutine =
                StandaloneCoroutine(newContext, true)
            // The new StandaloneCoroutine is started with CoroutineStart.DEFAULT, and the block
            // runs with the coroutine as its receiver.
            coroutine.start(CoroutineStart.DEFAULT, coroutine, block)
        }

        /**
         * Last 400 logcat lines selected for [pid], or an empty string when [pid] is null
         * or this process's own pid.
         */
        @JvmStatic
        fun readLogcatForPid(pid: Int?): String {
            if (pid != null) {
                val myPid = android.os.Process.myPid()
                if (pid != myPid) {
                    return try {
                        // Dumps the most recent 5000 log lines in threadtime format, with stderr
                        // merged into the same stream.
                        val process =
                            ProcessBuilder(
                                "logcat",
                                "-d",
                                "-v",
                                "threadtime",
                                "-t",
                                "5000",
                            ).redirectErrorStream(true).start()
                        val bufferedReader =
                            BufferedReader(
                                InputStreamReader(
                                    process.inputStream,
                                    Charsets.UTF_8,
                                ),
                                DEFAULT_BUFFER_SIZE,
                            )
                        val list =
                            bufferedReader.use {
                                val lines = it.lineSequence()
                                val pidFilter =
                                    LogcatPidFilter(
                                        pid,
                                    )
                                // Lines are read lazily and filtered with a predicate built from
                                // the pid, then collected into a list.
                                lines.filter(pidFilter).toList()
                            }
                        // waitFor runs only after the output has been read fully. Waiting first
                        // could stall logcat once the pipe buffer fills.
                        process.waitFor()
                        val size = list.size
                        val maxLines = 400
                        val lastLines: List<*> =
                            if (maxLines >= size) {
                                list.toList()
                            } else {
                                val tail = ArrayList<Any?>(maxLines)
                                if (list is RandomAccess) {
                                    var index = size - maxLines
                                    while (index < size) {
                                        tail.add(list.get(index))
                                        index++
                                    }
                                } else {
                                    val iterator = list.listIterator(size - maxLines)
                                    while (iterator.hasNext()) {
                                        tail.add(iterator.next())
                                    }
                                }
                                tail
                            }
                        lastLines.joinToString(
                            "\n",
                        ) + "\n"
                    } catch (e: Throwable) {
                        "(logcat unavailable: $e)\n"
                    }
                }
            }
            return ""
        }

        @JvmStatic
        fun pullEdgeDistance(
            effect: EdgeEffect,
            deltaDistance: Float,
            displacement: Float,
        ): Float =
            if (Build.VERSION.SDK_INT >= 31) {
                effect.onPullDistance(deltaDistance, displacement)
            } else {
                // Below API 31, the pull is applied through onPull, and deltaDistance is returned
                // unchanged as the consumed distance.
                effect.onPull(deltaDistance, displacement)
                deltaDistance
            }
    }
}
