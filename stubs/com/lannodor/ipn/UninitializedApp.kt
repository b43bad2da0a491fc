/*
 * Stand-in for the VPN engine's application object before the engine has started (the engine
 * cannot be had): it restarts the VPN of the stand-in backend behind ui.localapi.Client.
 */
package com.lannodor.ipn

import com.lannodor.ipn.ui.localapi.Backend

class UninitializedApp private constructor() {
    /** Takes the tunnel down and, when the prefs want it running and VPN consent is given, builds it again. */
    fun restartVPN() = Backend.restart()

    companion object {
        private val instance = UninitializedApp()

        @JvmStatic fun get(): UninitializedApp = instance
    }
}
