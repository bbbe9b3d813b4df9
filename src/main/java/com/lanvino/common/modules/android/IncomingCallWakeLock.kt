package com.lanvino.common.modules.android

import android.annotation.SuppressLint
import android.content.Context
import android.os.PowerManager

import com.lanvino.common.util.Log

/**
 * Keeps the processor (and, when asked, the screen) awake while an incoming call or push is being
 * handled. The lock times out by itself, so a start that never releases it cannot drain the battery.
 */
object IncomingCallWakeLock
{
	private const val TAG = "IncomingCallWakeLock"
	private const val TIMEOUT_MS = 30_000L

	private var mWakeLock: PowerManager.WakeLock? = null

	@Suppress("DEPRECATION")
	@SuppressLint("WakelockTimeout")
	@Synchronized
	fun turnProcessorUpToEleven(context: Context, wakeScreen: Boolean)
	{
		releaseWakeLock()
		val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
		val flags = if (wakeScreen) PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP
		else PowerManager.PARTIAL_WAKE_LOCK
		mWakeLock = powerManager.newWakeLock(flags, "lanvino:$TAG").apply { acquire(TIMEOUT_MS) }
		Log.d(TAG, "wake lock acquired, screen: $wakeScreen")
	}

	@Synchronized
	fun releaseWakeLock()
	{
		mWakeLock?.let {
			if (it.isHeld) it.release()
			Log.d(TAG, "wake lock released")
		}
		mWakeLock = null
	}
}
