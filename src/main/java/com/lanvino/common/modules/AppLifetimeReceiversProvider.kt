package com.lanvino.common.modules

import com.lanvino.common.modules.android.AppLifetimeReceivers

/**
 * Registered and unregistered by the application itself.
 */
internal object AppLifetimeReceiversProvider : () -> AppLifetimeReceivers {
    override fun invoke() = AppLifetimeReceivers(BriaGraph.application, BriaGraph.screenOnOffReceiver)
}
