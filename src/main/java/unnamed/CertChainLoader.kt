/*
 * Produces a certificate chain for a host in one of two ways, chosen by kind, using the owner's
 * chainCleaner.
 */
package unnamed

import java.security.cert.Certificate
import java.security.cert.X509Certificate
import kotlin.jvm.internal.Lambda

/**
 * kind 0 takes a Certificate list, cleans it if a chainCleaner is set, keeps it unchanged
 * otherwise, and copies it into an X509Certificate list, where a non-X509 entry throws
 * ClassCastException. Any other kind requires chainCleaner (a null one throws at !!) and cleans
 * the supplier's certificates for the host of hostName's url.
 */
class CertChainLoader(
    @JvmField val owner: ChainVerifierHolder,
    @JvmField val chainList: Any?,
    @JvmField val hostName: Any?,
    @JvmField val kind: Int,
) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? =
        when (kind) {
            0 -> {
                val chain = chainList as List<Certificate>
                val cleaned = owner.chainCleaner?.clean(hostName as String, chain) ?: chain
                ArrayList<X509Certificate>(CollectionUtils.collectionSizeOrDefault(cleaned, 10)).also { destination ->
                    for (item in cleaned) {
                        destination.add(item as X509Certificate)
                    }
                }
            }
            else -> {
                val cleaner = owner.chainCleaner!!
                val chain = (chainList as ChainSupplier).certificates()
                cleaner.clean((hostName as HostInfoHolder).url.host, chain)
            }
        }
}
