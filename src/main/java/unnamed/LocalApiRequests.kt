/*
 * Local API requests that the Tailscale plugin sends through TailscalePlugin.localApi. Each is
 * invoked with a result handler and starts one call of its Client, which hands the handler the
 * answer.
 */
package unnamed

import com.lannodor.ipn.ui.localapi.Client
import com.lannodor.ipn.ui.model.Ipn
import com.lannodor.ipn.ui.model.IpnLocal
import com.lannodor.ipn.ui.model.Tailcfg
import kotlin.jvm.internal.Lambda

/** Sets the exit node to the peer [exitNodeId], or clears it for "". */
class ExitNodeRequest(
    @JvmField val client: Client,
    @JvmField val exitNodeId: String,
) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(handler: Any?): Any? {
        client.editPrefs(Ipn.MaskedPrefs(ExitNodeID = exitNodeId), handler as (Any?) -> Any?)
        return UnitValue.INSTANCE
    }
}

/** Turns the tailnet's DNS on or off. */
class DnsRequest(
    @JvmField val client: Client,
    @JvmField val enabled: Boolean,
) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(handler: Any?): Any? {
        client.editPrefs(Ipn.MaskedPrefs(CorpDNS = enabled), handler as (Any?) -> Any?)
        return UnitValue.INSTANCE
    }
}

/** Profile calls by [kind]: 0 makes a new, empty profile current, 1 lists the saved ones, 2 answers the current one. */
class ProfileRequest(
    @JvmField val client: Client,
    @JvmField val kind: Int,
) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(handler: Any?): Any? {
        when (kind) {
            0 -> client.addProfile(handler as (Any?) -> Any?)
            1 -> client.profiles(handler as (Any?) -> Any?)
            else -> client.currentProfile(handler as (Any?) -> Any?)
        }
        return UnitValue.INSTANCE
    }
}

class SwitchProfileRequest(
    @JvmField val client: Client,
    @JvmField val profile: IpnLocal.LoginProfile,
) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(handler: Any?): Any? {
        client.switchProfile(profile, handler as (Any?) -> Any?)
        return UnitValue.INSTANCE
    }
}

class RemoveProfileCall(
    @JvmField val client: Client,
    @JvmField val profile: IpnLocal.LoginProfile,
) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(handler: Any?): Any? {
        client.deleteProfile(profile, handler as (Any?) -> Any?)
        return UnitValue.INSTANCE
    }
}

/** Pings the peer's primary IPv4 address. */
class PingRequest(
    @JvmField val client: Client,
    @JvmField val peer: Tailcfg.Node,
) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(handler: Any?): Any? {
        client.ping(peer.getPrimaryIPv4Address() ?: throw IllegalStateException("peer ${peer.name} has no IPv4 address"), handler as (Any?) -> Any?)
        return UnitValue.INSTANCE
    }
}

/** Picks login profiles. */
fun interface LoginFilter {
    fun matches(profile: IpnLocal.LoginProfile): Boolean
}

/** What TailscalePlugin.awaitSettled waits for. */
enum class SettledState { PROFILE_CHANGED }

/** Collects values with the continuation of the caller. */
interface FlowCollector {
    fun emit(
        value: Any?,
        completion: Continuation<Any?>,
    ): Any?
}
