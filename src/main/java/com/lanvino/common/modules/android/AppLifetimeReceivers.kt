package com.lanvino.common.modules.android

import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Broadcast receivers that live as long as the app; the system delivers the screen on/off
 * broadcasts only to receivers registered at run time.
 */
class AppLifetimeReceivers(private val context: Context, private val screenOnOffReceiver: ScreenOnOffReceiver)
{
	private var mRegistered = false

	fun register()
	{
		if (mRegistered) return
		val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
		context.registerReceiver(screenOnOffReceiver, filter)
		mRegistered = true
	}

	/** Does nothing when not registered, so shutdown may call it twice. */
	fun unregister()
	{
		if (!mRegistered) return
		context.unregisterReceiver(screenOnOffReceiver)
		mRegistered = false
	}
}
