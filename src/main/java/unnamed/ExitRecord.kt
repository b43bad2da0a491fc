/*
 * An exit record of this app as DiagnosticsUtil keeps it, and the plugin and method handles that
 * buildCapacitorPluginJs reads.
 */
package unnamed

/** Pid a, time b, reason c, description d, importance e and trace f of one exit. */
class ng(
    @JvmField val a: Int,
    @JvmField val b: Long,
    @JvmField val c: String,
    @JvmField val d: String?,
    @JvmField val e: Int,
    @JvmField val f: String?,
)

/** A plugin: its id d and its methods c by name. */
class c20(
    @JvmField val d: String,
    @JvmField val c: HashMap<String, h20>,
)

/** A plugin method: its name b and return type c ("none", "callback" or "promise"). */
class h20(
    @JvmField val b: String,
    @JvmField val c: String,
)
