/*
 * What AppsLoader lists installed apps and draws their icons with.
 */
package unnamed

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import kotlinx.coroutines.CoroutineScope
import net.privarix.app.TailscalePlugin

/** An installed app: its package name, label and whether it is a system app. */
class AppInfo(
    @JvmField val packageName: String,
    @JvmField val label: String,
    @JvmField val system: Boolean,
)

/** The installed apps of the plugin's device, by label. */
class InstalledAppsQuery(
    @JvmField val plugin: TailscalePlugin,
    @JvmField val completion: Continuation<Any?>?,
    @JvmField val label: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val pm = plugin.context.packageManager
        return pm.getInstalledApplications(0)
            .map { AppInfo(it.packageName, pm.getApplicationLabel(it).toString(), (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0) }
            .sortedBy { it.label }
    }
}

object DrawableUtils {
    /** [drawable] drawn into a new bitmap of [width] by [height]. */
    @JvmStatic
    fun toBitmap(
        drawable: Drawable,
        width: Int,
        height: Int,
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }
}
