/*
 * Pings one peer, looked up by name, through the local API and reports a JsonMap to a PluginCall.
 * A name not found in the current network map is reported through error and ends the task.
 * Otherwise the ping result fills ip, latency and err, while a failure fills ip with the peer's
 * primary IPv4 address and err with "timeout" or the failure message. peerNode and result are
 * saved in fields before the request can suspend, so branch 1 can restore them.
 */
package unnamed

import com.lannodor.ipn.ui.localapi.Client
import com.lannodor.ipn.ui.model.IpnState
import com.lannodor.ipn.ui.model.Tailcfg
import com.lannodor.ipn.ui.notifier.Notifier
import net.privarix.app.TailscalePlugin

class PingPeerAction(
    @JvmField val peerName: String,
    @JvmField val callback: PluginCall,
    @JvmField val plugin: TailscalePlugin,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Only meaningful once label is 1; branch 1 reads it with !!.
     */
    @JvmField
    var peerNode: Tailcfg.Node? = null

    @JvmField
    var result: JsonMap? = null

    @JvmField
    var label = 0

    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> =
        PingPeerAction(peerName, callback, plugin, completion)

    override fun invoke(receiver: Any?, completion: Any?): Any? =
        (create(receiver, completion as Continuation<Any?>) as PingPeerAction).invokeSuspend(UnitValue.INSTANCE)

    public override fun invokeSuspend(outcome: Any?): Any? {
        var value = outcome
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        val unit = UnitValue.INSTANCE
        val peer: Tailcfg.Node
        val result: JsonMap
        var failure: Throwable? = null
        when (label) {
            0 -> {
                Checks.throwOnFailure(value)
                // A null network map is handled like a missing peer.
                val map = Notifier.netmap.value
                val found = map?.getPeer(peerName)
                if (found == null) {
                    // Ends without calling success, so the callback gets exactly one of error or
                    // success.
                    callback.error("No such peer: $peerName", "no_such_peer", null, null)
                    return unit
                }
                peer = found
                val client = Client(plugin.scope)
                result = JsonMap()
                try {
                    val ping = PingRequest(client, peer)
                    peerNode = peer
                    this.result = result
                    label = 1
                    // A throw from building or sending the request is caught and reported through
                    // the failure path, not propagated.
                    val response = plugin.localApi(ping, this)
                    if (response === suspended) {
                        return suspended
                    }
                    value = response
                } catch (e: Throwable) {
                    failure = e
                }
            }
            1 -> {
                // Restores the state saved before suspension; a failed outcome is turned into a
                // failure here.
                result = this.result!!
                peer = peerNode!!
                try {
                    Checks.throwOnFailure(value)
                } catch (e: Throwable) {
                    failure = e
                }
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Reading the result can also fail, for example on a value that is not a PingResult, and
        // that also falls through to the failure path.
        if (failure == null) {
            try {
                val pingResult = value as IpnState.PingResult
                result.put("ip", pingResult.getIP())
                // Seconds are converted to milliseconds, so 0.0125 becomes 12.5.
                result.putLatency(pingResult.getLatencySeconds() * 1000.0)
                // An empty error string is stored as null.
                result.put("err", pingResult.getErr().takeIf { it.isNotEmpty() })
            } catch (e: Throwable) {
                failure = e
            }
        }
        if (failure != null) {
            result.put("ip", peer.getPrimaryIPv4Address())
            // A message such as "ping timeout after 5s" yields err "timeout"; a null message
            // leaves timeout null, so err becomes null.
            val timeout = failure.message?.contains("timeout")
            result.put("err", if (timeout == true) "timeout" else failure.message)
        }
        // Reached after both the success and the failure handling.
        callback.success(result)
        return unit
    }
}
