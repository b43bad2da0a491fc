/*
 * Stand-in for the VPN engine's local API client and the daemon behind it (the engine, its daemon
 * and its coordination server cannot be had). Backend keeps the login profiles, the current one,
 * each profile's prefs and the backend state in memory, and publishes every change through
 * Notifier: NeedsLogin while the current profile has no login or is logged out, Stopped while its
 * prefs do not want it running or VPN consent is not given (VpnService.prepare answers an intent,
 * as a real VPN service cannot bring its tunnel up then), and Starting then Running when they do
 * and it is. An auth key is taken as given, since there is no coordination server to check it.
 * Profiles saved before, as a JSON list of {ID, Name, ControlURL}, are read from the file that the
 * system property "ipn.profiles" names, if any; none of them is current at start, and each starts
 * logged in and stopped. Ping measures a real round trip to a loopback address. Each Client call
 * runs on the client's scope and hands its handler a Value holding the answer, or a FailedValue.
 */
package com.lannodor.ipn.ui.localapi

import android.app.ActivityThread
import android.net.VpnService
import com.lannodor.ipn.ui.model.Ipn
import com.lannodor.ipn.ui.model.IpnLocal
import com.lannodor.ipn.ui.model.IpnState
import com.lannodor.ipn.ui.notifier.Notifier
import java.io.File
import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.FailedValue
import unnamed.Value

class Client(private val scope: CoroutineScope) {
    private fun call(handler: (Any?) -> Any?, work: () -> Any?) {
        scope.launch {
            handler.invoke(
                Value(
                    try {
                        work()
                    } catch (e: Exception) {
                        FailedValue(e)
                    }))
        }
    }

    fun editPrefs(prefs: Ipn.MaskedPrefs, handler: (Any?) -> Any?) = call(handler) { Backend.editPrefs(prefs) }

    fun profiles(handler: (Any?) -> Any?) = call(handler) { Backend.profiles() }

    fun currentProfile(handler: (Any?) -> Any?) = call(handler) { Backend.current() }

    fun switchProfile(profile: IpnLocal.LoginProfile, handler: (Any?) -> Any?) =
        call(handler) { Backend.switchTo(profile.ID) }

    fun addProfile(handler: (Any?) -> Any?) = call(handler) { Backend.newProfile() }

    fun deleteProfile(profile: IpnLocal.LoginProfile, handler: (Any?) -> Any?) =
        call(handler) { Backend.delete(profile.ID) }

    /** Logs the current profile in as [loginName] with [authKey] and starts it. */
    fun start(authKey: String, loginName: String, handler: (Any?) -> Any?) =
        call(handler) { Backend.login(authKey, loginName) }

    fun logout(handler: (Any?) -> Any?) = call(handler) { Backend.logout() }

    fun ping(ip: String, handler: (Any?) -> Any?) = call(handler) { Backend.ping(ip) }
}

internal object Backend {
    private val profiles = LinkedHashMap<String, IpnLocal.LoginProfile>()
    private val prefsById = HashMap<String, Ipn.Prefs>()
    private var current = IpnLocal.LoginProfile()
    private var nextId = 1

    init {
        System.getProperty("ipn.profiles")?.let { path ->
            for (p in Json.decodeFromString<List<IpnLocal.LoginProfile>>(File(path).readText())) profiles[p.ID] = p
        }
        publish()
    }

    private fun prefs(): Ipn.Prefs = prefsById.getOrPut(current.ID) { Ipn.Prefs() }

    private fun publish() {
        val prefs = prefs()
        Notifier.prefs.value = prefs
        val state =
            when {
                current.ID.isEmpty() || prefs.LoggedOut -> Ipn.State.NeedsLogin
                !prefs.WantRunning || VpnService.prepare(ActivityThread.currentApplication()) != null ->
                    Ipn.State.Stopped
                else -> Ipn.State.Running
            }
        if (state == Ipn.State.Running && Notifier.state.value != Ipn.State.Running) {
            Notifier.state.value = Ipn.State.Starting
        }
        Notifier.state.value = state
    }

    @Synchronized
    fun editPrefs(edit: Ipn.MaskedPrefs): Ipn.Prefs {
        val old = prefs()
        prefsById[current.ID] =
            old.copy(
                ControlURL = edit.ControlURL ?: old.ControlURL,
                RouteAll = edit.RouteAll ?: old.RouteAll,
                CorpDNS = edit.CorpDNS ?: old.CorpDNS,
                WantRunning = edit.WantRunning ?: old.WantRunning,
                LoggedOut = edit.LoggedOut ?: old.LoggedOut,
                ExitNodeID = edit.ExitNodeID ?: old.ExitNodeID,
                AdvertiseExitNode = edit.AdvertiseExitNode ?: old.AdvertiseExitNode,
            )
        publish()
        return prefs()
    }

    @Synchronized fun profiles(): List<IpnLocal.LoginProfile> = profiles.values.toList()

    @Synchronized fun current(): IpnLocal.LoginProfile = current

    @Synchronized
    fun switchTo(id: String): IpnLocal.LoginProfile {
        current = profiles[id] ?: throw IllegalArgumentException("no profile $id")
        publish()
        return current
    }

    /** Makes a new, empty profile current; it is saved once it logs in. */
    @Synchronized
    fun newProfile(): IpnLocal.LoginProfile {
        current = IpnLocal.LoginProfile()
        prefsById[""] = Ipn.Prefs()
        publish()
        return current
    }

    @Synchronized
    fun delete(id: String): IpnLocal.LoginProfile {
        require(id != current.ID) { "cannot delete the current profile" }
        prefsById.remove(id)
        return profiles.remove(id) ?: throw IllegalArgumentException("no profile $id")
    }

    @Synchronized
    fun login(authKey: String, loginName: String): IpnLocal.LoginProfile {
        require(authKey.isNotBlank()) { "an auth key is required" }
        val prefs = prefs()
        if (current.ID.isEmpty()) {
            prefsById.remove("")
            current = IpnLocal.LoginProfile("p" + nextId++)
        }
        current = current.copy(Name = loginName, ControlURL = prefs.ControlURL)
        profiles[current.ID] = current
        prefsById[current.ID] = prefs.copy(LoggedOut = false, WantRunning = true)
        publish()
        return current
    }

    @Synchronized
    fun logout(): Ipn.Prefs {
        prefsById[current.ID] = prefs().copy(LoggedOut = true, WantRunning = false)
        publish()
        return prefs()
    }

    /** Takes the tunnel down and builds it again when the prefs want it running and VPN consent is given. */
    @Synchronized
    fun restart() {
        Notifier.state.value = Ipn.State.NoState
        publish()
    }

    fun ping(ip: String): IpnState.PingResult {
        val address = InetAddress.getByName(ip)
        require(address.isLoopbackAddress) { "the stand-in pings loopback addresses only" }
        val start = System.nanoTime()
        if (!address.isReachable(2000)) throw IllegalStateException("ping timeout after 2s")
        return IpnState.PingResult(ip, (System.nanoTime() - start) / 1e9, "")
    }
}
