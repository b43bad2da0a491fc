/*
 * Removes one login profile, found by profile id, account id or login filter, and reports the
 * outcome. The plugin lookup returns the current profile and the matching one. A match that is the
 * current profile is logged out rather than deleted, and any other match is removed through a
 * local API call.
 */
package unnamed

import com.lannodor.ipn.App
import com.lannodor.ipn.ui.localapi.Client
import net.privarix.app.TailscalePlugin

class ProfileRemover(private val plugin: TailscalePlugin, private val profileId: String?, private val accountId: String?, private val loginFilter: LoginFilter?, private val callback: PluginCall) {
    suspend fun run(app: App) {
        val localClient = Client(plugin.scope)
        val found = plugin.findLoginProfile(localClient, profileId, accountId, loginFilter)
        val currentProfile = found.first
        val profileToRemove = found.second
        val isCurrent = profileToRemove != null && profileToRemove.ID == currentProfile?.ID
        if (profileToRemove != null) {
            if (isCurrent) {
                plugin.logoutCurrent(app)
            } else {
                val api = RemoveProfileCall(localClient, profileToRemove)
                plugin.localApi(api)
            }
        }
        // The status is resolved even when no profile matched; in that case removed is false and
        // nothing was changed.
        val status = plugin.buildStatus()
        status.putBoolean("removed", profileToRemove != null)
        status.putBoolean("wasCurrent", isCurrent)
        callback.resolve(status)
    }
}
