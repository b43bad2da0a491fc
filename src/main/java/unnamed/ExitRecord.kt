/*
 * An exit record of this app as DiagnosticsUtil keeps it, and the plugin and method handles that
 * buildCapacitorPluginJs reads.
 */
package unnamed

/** The pid, time, reason, description, importance and trace of one exit. */
class ExitRecord(
    @JvmField val pid: Int,
    @JvmField val timestamp: Long,
    @JvmField val reason: String,
    @JvmField val description: String?,
    @JvmField val importance: Int,
    @JvmField val trace: String?,
)

/** A plugin: its id and its methods by name. */
class PluginHandle(
    @JvmField val id: String,
    @JvmField val methods: HashMap<String, PluginMethodHandle>,
)

/** A plugin method: its name and return type ("none", "callback" or "promise"). */
class PluginMethodHandle(
    @JvmField val name: String,
    @JvmField val returnType: String,
)
