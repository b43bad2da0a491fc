/*
 * Runs one of five suspendable plugin tasks, chosen by caseIndex: collecting a debounced flow into
 * a collector, logging out, sending a local API request and then waiting for the tunnel,
 * restarting the VPN and then waiting for the tunnel rebuild, or sending a DNS request. invoke
 * builds a fresh instance through create and starts invokeSuspend at label 0. label records which
 * suspension point a later resume continues from. Every task except the flow collection ends by
 * passing a status, or the DNS state, to a PluginCall's success.
 */
package unnamed

import com.lannodor.ipn.App
import com.lannodor.ipn.UninitializedApp
import com.lannodor.ipn.ui.localapi.Client
import kotlinx.coroutines.CoroutineScope
import net.privarix.app.TailscalePlugin

class PluginCoroutine : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Starts at 0 and is set to 1, or to 2 in case 2, just before a call that may suspend, so the
     * next invokeSuspend enters the matching branch; any other value throws IllegalStateException.
     */
    @JvmField
    var label = 0

    /**
     * Selects the task in create, invoke and invokeSuspend, and is copied unchanged into every
     * instance that create builds.
     */
    @JvmField
    val caseIndex: Int

    /**
     * In cases 0 and 1 this holds the receiver passed to invoke (a scope or an App), stored by
     * create; in cases 2 to 4 it holds the captured plugin or UninitializedApp from the second
     * constructor.
     */
    @JvmField
    var scopeValue: Any? = null

    /**
     * Per case: a DebouncedCollector, the plugin, a PluginCall, the plugin, or a PluginCall;
     * secondArg is the FlowCollector, PluginCall, request string, PluginCall or DNS Boolean.
     */
    @JvmField
    val firstArg: Any?

    @JvmField
    val secondArg: Any?

    constructor(
        firstArg: Any?,
        secondArg: Any?,
        completion: Continuation<Any?>?,
        caseIndex: Int,
    ) : super(2, completion) {
        this.caseIndex = caseIndex
        this.firstArg = firstArg
        this.secondArg = secondArg
    }

    /**
     * Used by cases 2 to 4, where scopeValue is a captured value rather than the invoke receiver.
     */
    constructor(
        scopeValue: Any?,
        firstArg: Any?,
        secondArg: Any?,
        completion: Continuation<Any?>?,
        caseIndex: Int,
    ) : super(2, completion) {
        this.caseIndex = caseIndex
        this.scopeValue = scopeValue
        this.firstArg = firstArg
        this.secondArg = secondArg
    }

    /**
     * Returns a new instance with label 0; for cases 2 to 4 the value argument is dropped because
     * those tasks work only from their captured arguments.
     */
    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> =
        when (caseIndex) {
            0 ->
                PluginCoroutine(firstArg, secondArg, completion, 0)
                    .also { it.scopeValue = value }
            1 ->
                PluginCoroutine(firstArg, secondArg, completion, 1)
                    .also { it.scopeValue = value }
            2 -> PluginCoroutine(scopeValue, firstArg, secondArg, completion, 2)
            3 -> PluginCoroutine(scopeValue, firstArg, secondArg, completion, 3)
            else -> PluginCoroutine(scopeValue, firstArg, secondArg, completion, 4)
        }

    /**
     * A receiver of the wrong type for cases 0 and 1 throws ClassCastException where
     * invokeSuspend reads it; each call runs a new instance, so repeated invocations share no
     * label state.
     */
    override fun invoke(receiver: Any?, completion: Any?): Any? =
        (create(receiver, completion as Continuation<Any?>) as PluginCoroutine).invokeSuspend(UnitValue.INSTANCE)

    public override fun invokeSuspend(outcome: Any?): Any? {
        // A callee that returns this exact object has suspended and will resume this instance
        // later, so the marker must be returned unchanged.
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        return when (caseIndex) {
            0 -> {
                when (label) {
                    0 -> {
                        Checks.throwOnFailure(outcome)
                        val scope = scopeValue as CoroutineScope
                        val flow = firstArg as DebouncedCollector
                        val collector = secondArg as FlowCollector
                        // Setting label first means a resume lands in branch 1 instead of starting
                        // the collection again.
                        label = 1
                        if (flow.collectInto(scope, collector, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> Checks.throwOnFailure(outcome)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                UnitValue.INSTANCE
            }
            1 -> {
                val plugin = firstArg as TailscalePlugin
                when (label) {
                    0 -> {
                        Checks.throwOnFailure(outcome)
                        val app = scopeValue as App
                        label = 1
                        // Whether logout returns at once or resumes at label 1, control reaches
                        // the status report below, so success is called once per run.
                        if (plugin.logoutCurrent(app, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> Checks.throwOnFailure(outcome)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                (secondArg as PluginCall).success(plugin.buildStatus())
                UnitValue.INSTANCE
            }
            2 -> {
                val plugin = scopeValue as TailscalePlugin
                when (label) {
                    0 -> {
                        Checks.throwOnFailure(outcome)
                        // Builds the request from a new Client on the plugin's scope and the
                        // string held in secondArg.
                        val request = ExitNodeRequest(Client(plugin.scope), secondArg as String)
                        label = 1
                        if (plugin.localApi(request, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> Checks.throwOnFailure(outcome)
                    // Reached only when awaitTunUp suspended; returning here keeps the status from
                    // being reported a second time.
                    2 -> {
                        // resumed after the tunnel came up
                        Checks.throwOnFailure(outcome)
                        (firstArg as PluginCall).success(plugin.buildStatus())
                        return UnitValue.INSTANCE
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Reached both when localApi returned directly and when it resumed at label 1, so
                // the tunnel wait follows the request on either path.
                label = 2
                if (plugin.awaitTunUp(this) === suspended) {
                    return suspended
                }
                (firstArg as PluginCall).success(plugin.buildStatus())
                UnitValue.INSTANCE
            }
            3 -> {
                val plugin = firstArg as TailscalePlugin
                when (label) {
                    0 -> {
                        Checks.throwOnFailure(outcome)
                        (scopeValue as UninitializedApp).restartVPN()
                        label = 1
                        if (plugin.awaitTunRebuilt(this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> Checks.throwOnFailure(outcome)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                (secondArg as PluginCall).success(plugin.buildStatus())
                UnitValue.INSTANCE
            }
            else -> {
                val plugin = scopeValue as TailscalePlugin
                when (label) {
                    0 -> {
                        Checks.throwOnFailure(outcome)
                        // The Boolean comes from secondArg; after the request this case reports
                        // tailscaleDnsState rather than buildStatus.
                        val request = DnsRequest(Client(plugin.scope), secondArg as Boolean)
                        label = 1
                        if (plugin.localApi(request, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> Checks.throwOnFailure(outcome)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                (firstArg as PluginCall).success(plugin.tailscaleDnsState())
                UnitValue.INSTANCE
            }
        }
    }
}
