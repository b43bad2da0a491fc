/*
 * Text helpers of DiagnosticsUtil: a regex match and its groups, number parsing, text cut to a
 * length, a reader's text, UTF-8, a list's first item, copy and joined text, the exit records of
 * this app, and a lazy sequence of a reader's lines filtered down to one process.
 */
package unnamed

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import java.io.BufferedReader
import java.io.Reader
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Matcher

/** A match of [a] in [b]; e caches its groups. */
class n4(
    @JvmField val a: Matcher,
    @JvmField val b: CharSequence,
) {
    @JvmField
    var e: Any? = null
}

/** The groups of a match, group 0 first; a group that took part in no match is "". */
class qx(
    @JvmField val a: n4,
) : AbstractList<String>() {
    override val size: Int get() = a.a.groupCount() + 1

    override fun get(index: Int): String = a.a.group(index) ?: ""
}

object o90 {
    @JvmStatic
    fun C(s: String): Int? = s.toIntOrNull()

    @JvmStatic
    fun D(s: String): Long? = s.toLongOrNull()
}

object h90 {
    /** The first [n] characters of [s]. */
    @JvmStatic
    fun k0(
        n: Int,
        s: String,
    ): String = s.take(n)

    @JvmStatic
    fun n0(s: CharSequence): CharSequence = s.trim()
}

object b10 {
    @JvmStatic
    fun W(reader: Reader): String = reader.readText()
}

object db {
    @JvmField
    val a: Charset = Charsets.UTF_8
}

object ac {
    @JvmStatic
    fun d0(list: List<*>): Any? = list.firstOrNull()

    @JvmStatic
    fun m0(items: Iterable<*>): List<Any?> = items.toList()

    /** Joins [items] with [separator]; a null prefix or postfix is left out. */
    @JvmStatic
    fun g0(
        items: Iterable<*>,
        separator: CharSequence,
        prefix: CharSequence?,
        postfix: CharSequence?,
        transform: (Any?) -> CharSequence,
        defaults: Int,
    ): String = items.joinToString(separator, prefix ?: "", postfix ?: "", transform = transform)
}

object xf {
    @JvmField
    val e: (Any?) -> CharSequence = { it.toString() }
}

object g0 {
    /** This app's latest exit record. */
    @JvmStatic
    fun n(
        am: ActivityManager,
        packageName: String,
    ): List<ApplicationExitInfo> = am.getHistoricalProcessExitReasons(packageName, 0, 1)
}

/** The lines of [a], read as they are asked for; [b] is 2 for text lines. */
class hc(
    @JvmField val a: BufferedReader,
    @JvmField val b: Int,
) : Sequence<String> {
    override fun iterator(): Iterator<String> = a.lineSequence().iterator()
}

/** A sequence that can be iterated once. */
class ce<T>(
    sequence: Sequence<T>,
) : Sequence<T> {
    private val a = AtomicReference(sequence)

    override fun iterator(): Iterator<T> =
        (a.getAndSet(null) ?: throw IllegalStateException("This sequence can be consumed only once.")).iterator()
}

/**
 * A test on a logcat line in threadtime format ("date time pid tid level tag: message"): for
 * [b] = 1 it holds when the line's pid is [a].
 */
class h(
    @JvmField val a: Int?,
    @JvmField val b: Int,
) : (Any?) -> Boolean {
    override fun invoke(line: Any?): Boolean {
        val fields = line.toString().trim().split(Regex("\\s+"), 4)
        return b == 1 && fields.size > 2 && fields[2] == a.toString()
    }
}

/** The items of [a] that pass [b] when [c] is 1, or fail it when [c] is 0. */
class sh(
    @JvmField val a: Sequence<*>,
    @JvmField val b: (Any?) -> Boolean,
    @JvmField val c: Int,
) : Sequence<Any?> {
    override fun iterator(): Iterator<Any?> = a.filter { b(it) == (c == 1) }.iterator()
}

object p70 {
    @JvmStatic
    fun A(sequence: Sequence<*>): List<Any?> = sequence.toList()
}
