/*
 * Supplies installed-app data to plugin callers. sendApps runs an app query on the io dispatcher
 * and resolves a JSON list of package names, labels and system flags. buildIcons turns package
 * names into PNG data URLs one by one and skips any that fail. notifyState suspends until the
 * combined notifier flows yield a first transformed value. collectStates is the shared helper that
 * forwards source values into a producer.
 */
package unnamed

import android.graphics.Bitmap
import android.os.Build
import android.util.Base64
import com.lannodor.ipn.ui.notifier.Notifier
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.LinkedHashSet
import net.privarix.app.TailscalePlugin
import org.json.JSONArray

class AppsLoader(private val plugin: TailscalePlugin) {
    /**
     * The given state and error are passed into the transform, and the three flows are handed to
     * it together as one array.
     */
    suspend fun notifyState(state: String, error: String): Any? {
        val stateFlow = Notifier.state
        val urlFlow = Notifier.browseToURL
        val errorFlow = Notifier.errMessage
        // Combines the notifier flows and waits for the first value produced by the transform
        return FlowSupport.awaitFirst(
            SourceWrapper(
                CombinedSource(
                    9,
                    arrayOf<ValueSource>(stateFlow, urlFlow, errorFlow),
                    CombineTransform(state, error, null),
                ),
                0,
            )
        )
    }

    fun buildIcons(packageNames: ArrayList<String>, iconSize: Int): ArrayList<Pair<String, String>> {
        // The LinkedHashSet drops duplicate names and keeps first-seen order, so ["a","b","a"]
        // yields icons for a and then b.
        val uniquePackageNames: Iterable<String> = LinkedHashSet<String>(packageNames).toList()
        val result = ArrayList<Pair<String, String>>()
        for (packageName in uniquePackageNames) {
            // Any failure for one package yields null, and that package is left out instead of
            // ending the batch; an uninstalled name makes getApplicationIcon throw.
            val iconDataUrl = runCatching {
                val drawable = plugin.context.packageManager.getApplicationIcon(packageName)
                // The requested size is bounded by 24 and 192 and used for both sides, so the
                // bitmap is always square.
                val sizePx = iconSize.coerceIn(24, 192)
                val bitmap = DrawableUtils.toBitmap(drawable, sizePx, sizePx)
                val out = ByteArrayOutputStream(4096)
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                // NO_WRAP keeps the base64 text on one line, so the data URL holds no line breaks.
                val base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                "data:image/png;base64,$base64"
            }.getOrNull()
            if (iconDataUrl != null) result.add(Pair(packageName, iconDataUrl))
        }
        return result
    }

    suspend fun sendApps(callback: PluginCall) {
        val items = CoroutineHelpers.runOn(AppDispatchers.io, InstalledAppsQuery(plugin, null, 0)) as List<AppInfo>
        val appsArray: JSONArray = JsonList()
        for (item in items) {
            val entry = JsonMap()
            entry.putString("packageName", item.packageName)
            entry.putString("label", item.label)
            entry.putBoolean("system", item.system)
            appsArray.put(entry)
        }
        val data = JsonMap()
        data.putArray(appsArray, "apps")
        // This is true on Android 11 (API 30) and later, where package visibility rules can hide
        // apps from the package manager.
        data.putBoolean("visibilityLimited", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        callback.resolve(data)
    }

    companion object {
        // Forwards every value of the source into the producer's queue
        suspend fun collectStates(source: ValueSource, producer: SendScope) {
            source.collect(SendingCollector(producer, 0))
        }
    }
}
