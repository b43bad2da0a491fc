/*
 * The backend's state and the prefs of the current profile, and an edit of some of those prefs.
 */
package com.lannodor.ipn.ui.model

import kotlinx.serialization.Serializable

class Ipn {
    enum class State {
        NoState,
        NeedsLogin,
        NeedsMachineAuth,
        Stopped,
        Starting,
        Running,
    }

    @Serializable
    data class Prefs(
        val ControlURL: String = "",
        val RouteAll: Boolean = true,
        val CorpDNS: Boolean = true,
        val WantRunning: Boolean = false,
        val LoggedOut: Boolean = false,
        val ExitNodeID: String = "",
        val AdvertiseExitNode: Boolean = false,
    )

    /** The prefs to change: a null field leaves its pref as it is. */
    @Serializable
    class MaskedPrefs(
        var ControlURL: String? = null,
        var RouteAll: Boolean? = null,
        var CorpDNS: Boolean? = null,
        var WantRunning: Boolean? = null,
        var LoggedOut: Boolean? = null,
        var ExitNodeID: String? = null,
        var AdvertiseExitNode: Boolean? = null,
        var Hostname: String? = null,
        var ShieldsUp: Boolean? = null,
        var AdvertiseRoutes: List<String>? = null,
        var OperatorUser: String? = null,
    )
}
