/*
 * State of the VPN that outlives the plugin instance: the last error is kept for crash reports.
 */
package net.privarix.app

import unnamed.z80

object TailscaleState {
    @JvmField
    val lastError = z80(null)
}
