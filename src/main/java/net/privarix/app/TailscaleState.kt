/*
 * State of the VPN that outlives the plugin instance: the last error is kept for crash reports.
 */
package net.privarix.app

import kotlinx.coroutines.flow.MutableStateFlow

object TailscaleState {
    @JvmField
    val lastError = MutableStateFlow<String?>(null)
}
