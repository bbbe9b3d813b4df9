/*
 * Logs whether the platform reports echo cancellation, noise suppression and gain control as
 * available, then logs one line for each audio effect descriptor that the platform lists.
 */
package com.lanvino.common.modules.android

import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor

import com.lanvino.common.util.Log

/**
 * What the device's audio hardware offers, for the log.
 */
class AndroidSoundInfo
{
	fun dumpHWAudioEffectsSupportedByDeviceToLog()
	{
		Log.i(TAG, "AEC available: ${AcousticEchoCanceler.isAvailable()}, NS available: ${NoiseSuppressor.isAvailable()}, " +
				"AGC available: ${AutomaticGainControl.isAvailable()}")
		val effects = try
		{
			// A null result is handled like a thrown exception: both fall back to an empty array,
			// so the loop below logs no effects.
			AudioEffect.queryEffects() ?: emptyArray()
		}
		catch (e: Exception)
		{
			Log.w(TAG, "cannot query audio effects", e)
			emptyArray<AudioEffect.Descriptor>()
		}
		for (effect in effects)
		{
			Log.i(TAG, "audio effect: ${effect.name} by ${effect.implementor}, type ${effect.type}")
		}
	}

	private companion object
	{
		const val TAG = "AndroidSoundInfo"
	}
}
