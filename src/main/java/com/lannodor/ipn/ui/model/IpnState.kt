/*
 * The answer to a ping of a peer.
 */
package com.lannodor.ipn.ui.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class IpnState {
    /**
     * PingResult reads the JSON keys IP, LatencySeconds and Err into private fields. An absent key
     * leaves "" or 0.0, and the three getters only return the stored values.
     */
    @Serializable
    class PingResult(
        @SerialName("IP") private val ip: String = "",
        @SerialName("LatencySeconds") private val latencySeconds: Double = 0.0,
        @SerialName("Err") private val err: String = "",
    ) {
        fun getIP(): String = ip

        fun getLatencySeconds(): Double = latencySeconds

        fun getErr(): String = err
    }
}
