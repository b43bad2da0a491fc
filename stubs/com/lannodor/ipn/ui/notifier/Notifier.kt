/*
 * Stand-in for the VPN engine's notifier (the engine itself cannot be had): the states that the
 * stand-in backend (ui.localapi.Client) publishes, and the network map read from the JSON file
 * that the system property "ipn.netmap" names, if any.
 */
package com.lannodor.ipn.ui.notifier

import com.lannodor.ipn.ui.model.Ipn
import com.lannodor.ipn.ui.model.Netmap
import java.io.File
import kotlinx.serialization.json.Json
import unnamed.MutableStateHolder

object Notifier {
    val state = MutableStateHolder(Ipn.State.NoState)
    val prefs = MutableStateHolder<Ipn.Prefs?>(null)
    val netmap = MutableStateHolder(load())
    val browseToURL = MutableStateHolder<String?>(null)
    val errMessage = MutableStateHolder<String?>(null)

    private fun load(): Netmap.NetworkMap? {
        val path = System.getProperty("ipn.netmap") ?: return null
        return try {
            Json.decodeFromString(Netmap.NetworkMap.serializer(), File(path).readText())
        } catch (e: Exception) {
            null
        }
    }
}
