/*
 * The network map as the app reads it: the peers of this node.
 */
package com.lannodor.ipn.ui.model

import kotlinx.serialization.Serializable

class Netmap {
    @Serializable
    data class NetworkMap(
        val peers: List<Tailcfg.Node>? = null,
    ) {
        fun getPeer(name: String): Tailcfg.Node? = peers?.firstOrNull { it.name == name }
    }
}
