/*
 * A saved login profile: its id, the account it is logged in as and its control server.
 */
package com.lannodor.ipn.ui.model

import kotlinx.serialization.Serializable

class IpnLocal {
    @Serializable
    data class LoginProfile(
        val ID: String = "",
        val Name: String = "",
        val ControlURL: String = "",
    )
}
