/*
 * Hands out the observer registry of the graph's screen on/off receiver, so observers can attach
 * without touching the receiver itself.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.IDeviceInteractivityChanged
import com.lanvino.common.util.IObservable

/**
 * The screen on/off receiver's observers.
 */
internal object DeviceInteractivityObservableProvider : () -> IObservable<IDeviceInteractivityChanged> {
    override fun invoke() = BriaGraph.screenOnOffReceiver.observable
}
