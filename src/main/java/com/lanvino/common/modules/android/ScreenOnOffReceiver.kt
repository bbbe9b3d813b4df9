/*
 * Turns the screen on and off broadcasts into a boolean, true for on and false for off, and passes
 * it to the attached observers; broadcasts with any other action are dropped.
 */
package com.lanvino.common.modules.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

/**
 * Receives the screen on/off broadcasts (registered by [AppLifetimeReceivers]) and tells the
 * observers of [observable].
 */
class ScreenOnOffReceiver : BroadcastReceiver()
{
	private val mObservable = SyncObservableDelegate<IDeviceInteractivityChanged>()

	/**
	 * Exposed only through IObservable, so callers can attach and detach observers but cannot
	 * notify them.
	 */
	val observable: IObservable<IDeviceInteractivityChanged>
		get() = mObservable

	override fun onReceive(context: Context, intent: Intent)
	{
		// Any other action returns before logging or notifying, so observers see only the two
		// known states.
		val interactive = when (intent.action)
		{
			Intent.ACTION_SCREEN_ON -> true
			Intent.ACTION_SCREEN_OFF -> false
			else -> return
		}
		Log.d(TAG, "interactive: $interactive")
		mObservable.notifyObservers { it.onDeviceInteractivityChanged(interactive) }
	}

	private companion object
	{
		const val TAG = "ScreenOnOffReceiver"
	}
}
