/*
 * Stand-in for the VPN engine's application object (the engine, its daemon and its coordination
 * server cannot be had). The engine's work is done by the stand-in backend behind
 * ui.localapi.Client; this is the handle that the plugin's tasks run on.
 */
package com.lannodor.ipn

class App private constructor() {
    companion object {
        private val instance = App()

        @JvmStatic fun get(): App = instance
    }
}
