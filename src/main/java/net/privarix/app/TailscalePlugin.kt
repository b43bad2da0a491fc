/*
 * The VPN control plugin that MainActivity registers. Its tasks run on the plugin's scope and go
 * to the VPN engine through local API requests; each answers the page with a status built from
 * the engine's state, prefs and current profile. State and network map changes are sent to the
 * page, debounced, as stateChanged and netmapChanged events. A task that fails rejects its call
 * and keeps its message in TailscaleState.lastError.
 */
package net.privarix.app

import android.content.Context
import android.net.VpnService
import com.lannodor.ipn.App
import com.lannodor.ipn.UninitializedApp
import com.lannodor.ipn.ui.localapi.Client
import com.lannodor.ipn.ui.model.Ipn
import com.lannodor.ipn.ui.model.IpnLocal
import com.lannodor.ipn.ui.model.Netmap
import com.lannodor.ipn.ui.notifier.Notifier
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.AcceptPrefsUpdater
import unnamed.AppsLoader
import unnamed.CapacitorPlugin
import unnamed.Checks
import unnamed.Continuation
import unnamed.DebounceConfig
import unnamed.DebouncedCollector
import unnamed.FailedValue
import unnamed.FlowCollector
import unnamed.JsonList
import unnamed.JsonMap
import unnamed.LoginFilter
import unnamed.MutableStateHolder
import unnamed.PingPeerAction
import unnamed.PluginBase
import unnamed.PluginCall
import unnamed.PluginCoroutine
import unnamed.PluginMethod
import unnamed.ProfileRemover
import unnamed.ProfileRequest
import unnamed.SettledState
import unnamed.UnitValue
import unnamed.Value
import unnamed.connectAccount

@CapacitorPlugin(name = "Tailscale")
class TailscalePlugin : PluginBase() {
    /** Why enrollment or a wait for the tunnel failed, and the code its call is rejected with. */
    class EnrollError(override val message: String, val code: String) : Exception(message)

    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The current profile's id, as last read. */
    @JvmField var currentProfileIdCache: String? = null

    override fun load() {
        events(Notifier.state, "stateChanged") { buildStatus() }
        events(Notifier.netmap, "netmapChanged") {
            val peers = JsonList()
            (it as Netmap.NetworkMap?)?.peers?.forEach { peer ->
                peers.put(JsonMap().put("name", peer.name).put("ip", peer.getPrimaryIPv4Address()))
            }
            JsonMap().putArray(peers, "peers")
        }
    }

    private fun events(source: MutableStateHolder<*>, eventName: String, data: (Any?) -> JsonMap) {
        val collector =
            object : FlowCollector {
                override fun emit(value: Any?, completion: Continuation<Any?>): Any? {
                    notifyListeners(eventName, data(value))
                    return UnitValue.INSTANCE
                }
            }
        scope.launch {
            PluginCoroutine(DebouncedCollector(DebounceConfig(EVENT_DEBOUNCE_MS), source), collector, null, 0)
                .invoke(this, done(null))
        }
    }

    override fun handleOnDestroy() {
        scope.cancel()
    }

    private fun fail(call: PluginCall?, e: Throwable) {
        val message = e.message ?: e.toString()
        TailscaleState.lastError.value = message
        call?.reject(message, (e as? EnrollError)?.code ?: "error", null, null)
    }

    /** Where a task that suspended delivers its end: a failure rejects the call. */
    private fun done(call: PluginCall?) =
        object : Continuation<Any?> {
            override fun resumeWith(result: Any?) {
                if (result is FailedValue) fail(call, result.exception)
            }
        }

    private fun task(call: PluginCall, work: suspend () -> Unit) {
        scope.launch {
            try {
                work()
            } catch (e: Throwable) {
                fail(call, e)
            }
        }
    }

    fun buildStatus(): JsonMap {
        val prefs = Notifier.prefs.value
        val status = JsonMap()
        status.putString("state", Notifier.state.value.name)
        status.putString("profileId", currentProfileIdCache)
        status.putBoolean("loggedOut", prefs?.LoggedOut ?: true)
        status.putBoolean("wantRunning", prefs?.WantRunning ?: false)
        status.putBoolean("acceptRoutes", prefs?.RouteAll ?: false)
        status.putBoolean("acceptDns", prefs?.CorpDNS ?: false)
        status.putString("exitNodeId", prefs?.ExitNodeID)
        status.putString("controlUrl", prefs?.ControlURL)
        return status
    }

    fun tailscaleDnsState(): JsonMap =
        JsonMap().put("enabled", Notifier.prefs.value?.CorpDNS ?: false).put("state", Notifier.state.value.name)

    fun isVpnPrepared(): Boolean = VpnService.prepare(context) == null

    suspend fun localApi(request: (Any?) -> Any?): Any? {
        val answer = CompletableDeferred<Any?>()
        request.invoke(
            { reply: Any? ->
                answer.complete((reply as Value).value)
                UnitValue.INSTANCE
            })
        val result = withTimeout(LOCAL_API_TIMEOUT_MS) { answer.await() }
        Checks.throwOnFailure(result)
        return result
    }

    fun localApi(request: (Any?) -> Any?, continuation: Continuation<Any?>): Any? = runBlocking { localApi(request) }

    /** Sends one Client call, given the handler it answers, and returns its answer. */
    private suspend fun send(call: ((Any?) -> Any?) -> Unit): Any? =
        localApi(
            {
                call(it as (Any?) -> Any?)
                UnitValue.INSTANCE
            })

    private suspend fun editPrefs(client: Client, prefs: Ipn.MaskedPrefs) = send { client.editPrefs(prefs, it) }

    private suspend fun currentProfile(client: Client) = localApi(ProfileRequest(client, 2)) as IpnLocal.LoginProfile

    @Suppress("UNCHECKED_CAST")
    private suspend fun savedProfiles(client: Client) = localApi(ProfileRequest(client, 1)) as List<IpnLocal.LoginProfile>

    /** Waits up to [timeoutMs] for a backend state that [test] accepts; false when none came. */
    private suspend fun awaitState(timeoutMs: Long = AWAIT_MS, test: (Ipn.State) -> Boolean): Boolean =
        withTimeoutOrNull(timeoutMs) { Notifier.state.flow.first(test) } != null

    private fun settled(state: Ipn.State) = state != Ipn.State.NoState && state != Ipn.State.Starting

    private fun timeout(timeoutMs: Long) = EnrollError("The VPN did not start within $timeoutMs ms", "timeout")

    /** Waits for a backend state that [test] accepts; throws a timeout when none came. */
    private fun awaitTunnel(test: (Ipn.State) -> Boolean): Any? {
        if (!runBlocking { awaitState(test = test) }) throw timeout(AWAIT_MS)
        return UnitValue.INSTANCE
    }

    fun awaitTunUp(continuation: Continuation<Any?>) = awaitTunnel { it == Ipn.State.Running }

    fun awaitTunRebuilt(continuation: Continuation<Any?>) = awaitTunnel(::settled)

    suspend fun awaitSettled(state: SettledState) {
        awaitState(test = ::settled)
    }

    suspend fun awaitCurrentProfile(client: Client, profileId: String) {
        withTimeoutOrNull(AWAIT_MS) {
            while (currentProfileId(client) != profileId) delay(50)
        }
    }

    /** Waits until the current profile is [uid]'s and its prefs, with their control URL, are out. */
    suspend fun awaitControlUrl(uid: String) {
        val client = Client(scope)
        withTimeoutOrNull(AWAIT_MS) {
            while (currentProfile(client).Name != uid ||
                Notifier.prefs.value == null) delay(50)
        }
    }

    suspend fun currentProfileId(client: Client): String? =
        currentProfile(client).ID.ifEmpty { null }

    /**
     * The current profile and the saved one with id [profileId]; failing that, the first that
     * [filter] picks, or with no filter the first with login [loginName].
     */
    suspend fun findLoginProfile(
        client: Client,
        profileId: String?,
        loginName: String?,
        filter: LoginFilter?
    ): Pair<IpnLocal.LoginProfile?, IpnLocal.LoginProfile?> {
        val current = currentProfile(client)
        val saved = savedProfiles(client)
        val match =
            saved.firstOrNull { it.ID == profileId }
                ?: saved.firstOrNull { filter?.matches(it) ?: (it.Name == loginName) }
        return Pair(current.takeIf { it.ID.isNotEmpty() }, match)
    }

    suspend fun stopCurrent(client: Client) {
        editPrefs(client, Ipn.MaskedPrefs(WantRunning = false))
    }

    suspend fun resumeCurrent(app: App) {
        editPrefs(Client(scope), Ipn.MaskedPrefs(WantRunning = true))
        awaitState(test = ::settled)
    }

    suspend fun logoutCurrent(app: App) {
        val client = Client(scope)
        send { client.logout(it) }
        currentProfileIdCache = currentProfileId(client)
    }

    fun logoutCurrent(app: App, continuation: Continuation<Any?>): Any? {
        runBlocking { logoutCurrent(app) }
        return UnitValue.INSTANCE
    }

    /** Logs the current profile in as [uid] with the auth key [bundleId] and waits for the tunnel. */
    suspend fun enroll(
        app: App,
        uid: String,
        bundleId: String,
        loginServer: String,
        advertiseExitNode: Boolean,
        timeoutMs: Long
    ): EnrollError? {
        val client = Client(scope)
        try {
            editPrefs(client, Ipn.MaskedPrefs(ControlURL = loginServer, AdvertiseExitNode = advertiseExitNode))
            send { client.start(bundleId, uid, it) }
        } catch (e: Exception) {
            return EnrollError(e.message ?: e.toString(), "enroll_failed")
        }
        if (!awaitState(timeoutMs) { it == Ipn.State.Running }) {
            return timeout(timeoutMs)
        }
        return null
    }

    @PluginMethod
    fun getStatus(call: PluginCall) =
        task(call) {
            val client = Client(scope)
            currentProfileIdCache = currentProfileId(client)
            val profiles = JsonList()
            for (p in savedProfiles(client)) {
                profiles.put(JsonMap().put("id", p.ID).put("name", p.Name))
            }
            call.resolve(buildStatus().putArray(profiles, "profiles"))
        }

    /** {accountId, uid, bundleId?, loginServer?, advertiseExitNode?, timeoutMs?} */
    @PluginMethod
    fun connect(call: PluginCall) {
        val uid = call.getString("uid")
        if (uid.isNullOrEmpty()) {
            call.reject("uid is required")
            return
        }
        val loginServer = call.getString("loginServer", "")
        task(call) {
            connectAccount(
                App.get(),
                this,
                call,
                call.getString("accountId", ""),
                uid,
                { it.Name == uid && it.ControlURL == loginServer },
                call.getString("bundleId"),
                loginServer,
                call.optBoolean("advertiseExitNode", false),
                call.optInt("timeoutMs", 30000).toLong())
        }
    }

    @PluginMethod
    fun logout(call: PluginCall) =
        task(call) { PluginCoroutine(this, call, null, 1).invoke(App.get(), done(call)) }

    /** {nodeId}: the exit node, or "" for none; answers once the tunnel is up. */
    @PluginMethod
    fun setExitNode(call: PluginCall) =
        task(call) { PluginCoroutine(this, call, call.getString("nodeId", ""), null, 2).invoke(App.get(), done(call)) }

    @PluginMethod
    fun restartVpn(call: PluginCall) =
        task(call) { PluginCoroutine(UninitializedApp.get(), this, call, null, 3).invoke(scope, done(call)) }

    /** {enabled} */
    @PluginMethod
    fun setDns(call: PluginCall) =
        task(call) {
            PluginCoroutine(this, call, call.optBoolean("enabled", true), null, 4).invoke(App.get(), done(call))
        }

    /**
     * {acceptRoutes?, acceptDns?}: the given ones are saved in the app's preferences, where LanBind's
     * VPN requests read acceptDns; both saved values (true when never set) go to the current
     * profile's prefs in the engine.
     */
    @PluginMethod
    fun setAcceptPrefs(call: PluginCall) {
        val edit = context.getSharedPreferences("tailscale_local", Context.MODE_PRIVATE).edit()
        for (key in listOf("acceptRoutes", "acceptDns")) {
            call.getBoolean(key, null)?.let { edit.putBoolean(key, it) }
        }
        edit.apply()
        task(call) {
            localApi(AcceptPrefsUpdater(Client(scope), this))
            call.resolve(buildStatus())
        }
    }

    @PluginMethod fun listApps(call: PluginCall) = task(call) { AppsLoader(this).sendApps(call) }

    /** {packageNames, size?}: {icons: {packageName: data URL}} */
    @PluginMethod
    fun getAppIcons(call: PluginCall) {
        val names = ArrayList<String>()
        val list = call.getArray("packageNames", JsonList())
        for (i in 0 until list.length()) names.add(list.getString(i))
        val icons = JsonMap()
        for (pair in AppsLoader(this).buildIcons(names, call.optInt("size", 48))) icons.put(pair.first, pair.second)
        call.resolve(JsonMap().put("icons", icons))
    }

    /** {state, error}: {state, browseToURL, error} once the engine's state, login URL or error differs. */
    @PluginMethod
    fun awaitChange(call: PluginCall) =
        task(call) {
            val change = AppsLoader(this).notifyState(call.getString("state", ""), call.getString("error", ""))
            call.resolve(change as JsonMap)
        }

    /** {name} */
    @PluginMethod
    fun pingPeer(call: PluginCall) =
        task(call) { PingPeerAction(call.getString("name", ""), call, this, null).invoke(App.get(), done(call)) }

    /** {profileId?, accountId?} */
    @PluginMethod
    fun removeProfile(call: PluginCall) =
        task(call) {
            ProfileRemover(this, call.getString("profileId"), call.getString("accountId"), null, call).run(App.get())
        }

    companion object {
        const val LOCAL_API_TIMEOUT_MS = 10_000L
        const val AWAIT_MS = 10_000L
        const val EVENT_DEBOUNCE_MS = 100L
    }
}
