/*
 * Describes a conference to enter. The values are set on a Builder, whose setters each return the
 * builder for chaining, and build copies the builder's current values into read-only properties.
 * Later changes to the builder therefore leave an already built conference untouched. Fields never
 * set stay empty strings, and the port stays 0. Only details can change after building.
 */
package com.lanvino.common.controller.collaboration.utils

import com.counterpath.sdk.pb.VccsConference

/**
 * A conference to enter: where its bridge is and how to log in. An empty subscription code names
 * the user's own conference, which the user hosts. details is the bridge's state once entered.
 */
class SimpleVccsConference private constructor(builder: Builder) {
    val webSocketURL: String = builder.webSocketURL
    val originalURL: String = builder.originalURL
    val serverName: String = builder.serverName
    val portNumber: Int = builder.portNumber
    val groupName: String = builder.groupName
    val subscriptionCode: String = builder.subscriptionCode
    val username: String = builder.username
    val password: String = builder.password

    @Volatile
    var details: VccsConference.ConferenceDetails? = null

    /**
     * Derived rather than stored: a conference built without setSubscriptionCode has an empty
     * code, so isHost is true.
     */
    val isHost: Boolean
        get() = subscriptionCode.isEmpty()

    class Builder {
        internal var webSocketURL = ""
        internal var originalURL = ""
        internal var serverName = ""
        internal var portNumber = 0
        internal var groupName = ""
        internal var subscriptionCode = ""
        internal var username = ""
        internal var password = ""

        fun setWebSocketURL(value: String) = apply { webSocketURL = value }
        fun setOriginalURL(value: String) = apply { originalURL = value }
        fun setServerName(value: String) = apply { serverName = value }
        fun setPortNumber(value: Int) = apply { portNumber = value }
        fun setGroupName(value: String) = apply { groupName = value }
        fun setSubscriptionCode(value: String) = apply { subscriptionCode = value }
        fun setUsername(value: String) = apply { username = value }
        fun setPassword(value: String) = apply { password = value }
        fun build() = SimpleVccsConference(this)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
