/*
 * Trims a server's certificate chain for a host down to the chain that leads to a trusted root.
 */
package unnamed

import java.security.cert.Certificate

abstract class ChainCleaner {
    abstract fun clean(hostname: String, chain: List<Certificate>): List<Certificate>
}
