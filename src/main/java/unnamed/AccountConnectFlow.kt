/*
 * Connects the VPN to an account, reusing a saved login profile when one matches and enrolling
 * with a bundle otherwise. After checking VPN consent, it finds the current and matching profiles,
 * stops the current session and switches if needed, then resumes the saved login or enrolls. Each
 * failure reports through call.reject and returns early. Success caches the final profile id and
 * resolves a status carrying enrolled and switched flags.
 */
package unnamed

import com.lannodor.ipn.App
import com.lannodor.ipn.ui.localapi.Client
import com.lannodor.ipn.ui.model.Ipn
import com.lannodor.ipn.ui.notifier.Notifier
import net.privarix.app.TailscalePlugin

suspend fun connectAccount(
    app: App,
    plugin: TailscalePlugin,
    call: PluginCall,
    accountId: String,
    uid: String,
    loginMatches: LoginFilter,
    bundleId: String?,
    loginServer: String,
    advertiseExitNode: Boolean,
    timeoutMs: Long
) {
    if (!plugin.isVpnPrepared()) {
        call.reject("VPN consent has not been granted", "vpn_not_prepared", null, null)
        return
    }

    val client = Client(plugin.scope)

    val (currentProfileOpt, accountProfileOpt) =
        plugin.findLoginProfile(client, accountId, uid, loginMatches)
    // Because the IDs are compared, a null current profile never counts as already being on the
    // account profile.
    val alreadyOnAccountProfile =
        accountProfileOpt != null && accountProfileOpt.ID == currentProfileOpt?.ID

    // With no saved profile, enrollment is the only way forward, and it needs bundleId.
    if (accountProfileOpt == null && bundleId == null) {
        call.reject(
            "No saved login for $uid and no auth key", "key_required", null, null)
        return
    }

    var switched = false
    if (!alreadyOnAccountProfile) {
        plugin.stopCurrent(client)
        if (accountProfileOpt == null) {
            // Only leave the current profile when one is actually active.
            val profileId = currentProfileOpt?.ID
            if (!profileId.isNullOrEmpty()) {
                plugin.localApi(ProfileRequest(client, 0))
                plugin.awaitSettled(SettledState.PROFILE_CHANGED)
                switched = true
            }
        } else {
            plugin.localApi(SwitchProfileRequest(client, accountProfileOpt))
            plugin.awaitCurrentProfile(client, accountProfileOpt.ID)
            plugin.awaitControlUrl(uid)
            switched = true
        }
    }

    var enrolled = false
    var callResume = false
    if (accountProfileOpt != null) {
        val prefs = Notifier.prefs.value
        // Missing prefs are treated as not logged out.
        callResume = prefs == null || !prefs.LoggedOut
        if (callResume) {
            // For example, if the account profile is already current and the state is NeedsLogin,
            // callResume becomes false and the flow goes to enrollment.
            callResume = !alreadyOnAccountProfile || Notifier.state.value != Ipn.State.NeedsLogin
        }
    }

    if (callResume) {
        plugin.resumeCurrent(app)
    }

    // This is read after resumeCurrent, so a resume that still leaves NeedsLogin also falls
    // through to enrollment.
    val stateIsActive = Notifier.state.value != Ipn.State.NeedsLogin
    if (!callResume || !stateIsActive) {
        if (bundleId == null) {
            call.reject(
                "The saved login for $uid has expired", "key_required", null, null)
            return
        }

        val enrollError = plugin.enroll(app, uid, bundleId, loginServer, advertiseExitNode, timeoutMs)
        if (enrollError != null) {
            call.reject(enrollError.message, enrollError.code, null, null)
            return
        }
        enrolled = true
    }

    // This is read after any switch or enrollment, so the cache and status hold the final profile.
    val profileId = plugin.currentProfileId(client)
    plugin.currentProfileIdCache = profileId

    val status = plugin.buildStatus()
    status.putString("nativeProfileId", profileId)
    status.putBoolean("enrolled", enrolled)
    status.putBoolean("switched", switched)

    call.resolve(status)
}
