/*
 * Text helpers of DiagnosticsUtil: a regex match and its groups, and the test that keeps one
 * process's logcat lines.
 */
package unnamed

import java.util.regex.Matcher

/** A match of [matcher] in [input]; [groupValues] caches its groups. */
class MatcherMatchResult(
    @JvmField val matcher: Matcher,
    @JvmField val input: CharSequence,
) {
    @JvmField
    var groupValues: Any? = null
}

/** The groups of a match, group 0 first; a group that took part in no match is "". */
class GroupValues(
    @JvmField val match: MatcherMatchResult,
) : AbstractList<String>() {
    override val size: Int get() = match.matcher.groupCount() + 1

    override fun get(index: Int): String = match.matcher.group(index) ?: ""
}

/**
 * A test on a logcat line in threadtime format ("date time pid tid level tag: message"): it holds
 * when the line's pid is [pid].
 */
class LogcatPidFilter(
    @JvmField val pid: Int?,
) : (Any?) -> Boolean {
    override fun invoke(line: Any?): Boolean {
        val fields = line.toString().trim().split(Regex("\\s+"), 4)
        return fields.size > 2 && fields[2] == pid.toString()
    }
}
