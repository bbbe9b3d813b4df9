/*
 * Holds developer switches, every one of them false, and a setUp hook that an owner-change
 * observer calls back into.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver

object DevFlags {
    const val debuggingImport = false
    // Used when developing dial plan
    const val developingDialPlan = false
    // Used when testing XMPP push
    const val debuggingXmppPush = false
    const val profiling = false

    /**
     * JvmField exposes this as a plain static field to Java callers.
     */
    @JvmField
    val enableRxDebugging = false

    private val settingsOwnerObserver = object : ISettingsOwnerObserver {
        override fun onOwnerChanged() = setUp()
    }

    @JvmStatic
    fun setUp() {

    }
}
