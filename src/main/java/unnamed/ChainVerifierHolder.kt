/*
 * Holds the chain cleaner that CertChainLoader applies, when one is set.
 */
package unnamed

open class ChainVerifierHolder(@JvmField val chainCleaner: ChainCleaner?)
