/*
 * Trims a server's certificate chain for a host down to the chain that leads to a trusted root.
 */
package unnamed

import java.security.cert.Certificate

abstract class ChainCleaner {
    abstract fun clean(hostname: String, chain: List<Certificate>): List<Certificate>

    companion object {
        /** [continuation] bound to the dispatcher of its context, or itself when there is none. */
        @JvmStatic
        fun intercepted(continuation: Continuation<Any?>): Continuation<Any?> {
            val dispatcher = (continuation as? ContinuationImpl)?.context?.get(CoroutineContextImpl.DISPATCHER_KEY) as ContinuationDispatcher?
            return if (dispatcher == null) continuation else DispatchedContinuation(dispatcher, continuation)
        }
    }
}
