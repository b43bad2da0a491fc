/*
 * Source of the certificates that a server presented.
 */
package unnamed

import java.security.cert.Certificate

interface ChainSupplier {
    fun certificates(): List<Certificate>
}
