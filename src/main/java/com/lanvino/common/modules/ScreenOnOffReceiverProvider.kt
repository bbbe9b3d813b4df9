package com.lanvino.common.modules

import com.lanvino.common.modules.android.ScreenOnOffReceiver

/**
 * The receiver is registered by the app lifetime receivers, not here.
 */
internal object ScreenOnOffReceiverProvider : () -> ScreenOnOffReceiver {
    override fun invoke() = ScreenOnOffReceiver()
}
