/*
 * The address of a server, whose URL's host names the certificates' owner.
 */
package unnamed

import java.net.URL

open class HostInfoHolder(@JvmField val url: URL)
