/*
 * Text helpers of DiagnosticsUtil: a regex match and its groups, and the test that keeps one
 * process's logcat lines.
 */
package unnamed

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

object b10 {
    /** [context] with [added]'s elements; no element here is copied into a child context. */
    @JvmStatic
    fun P(
        context: wf,
        added: wf,
        isNewCoroutine: Boolean,
    ): wf = context.i(added)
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
