/*
 * A node of the network map: its name and addresses.
 */
package com.lannodor.ipn.ui.model

import kotlinx.serialization.Serializable

class Tailcfg {
    @Serializable
    data class Node(
        val name: String = "",
        val addresses: List<String>? = null,
    ) {
        /** The first IPv4 address, without its prefix length, or null. */
        fun getPrimaryIPv4Address(): String? =
            addresses?.map { it.substringBefore('/') }?.firstOrNull { it.count { c -> c == '.' } == 3 }
    }
}
