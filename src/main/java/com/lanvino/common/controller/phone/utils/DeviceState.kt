/*
 * Reports whether Do Not Disturb is on, logging the mode it finds. From API 23 it reads the
 * NotificationManager interruption filter, and on older versions it reads the raw global zen_mode
 * setting. Any mode except all or unknown counts as on.
 */
package com.lanvino.common.controller.phone.utils

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.lanvino.common.util.Log

object DeviceState {

    private const val LOG_TAG = "DeviceState"

    @SuppressLint("SwitchIntDef", "NewApi")
    fun isDNDEnabled(context: Context): Boolean {
        // currentInterruptionFilter exists only from API 23, which is why NewApi is suppressed;
        // below that the global setting is the only source.
        if (Build.VERSION.SDK_INT >= 23) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Unknown and all fall through to the false at the end, and so does any value outside
            // the listed constants, since this when has no else.
            when (manager.currentInterruptionFilter) {
                NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> Log.d(LOG_TAG, "DND interruption filter: Unknown")
                NotificationManager.INTERRUPTION_FILTER_ALL -> Log.d(LOG_TAG, "DND interruption filter: All (OFF)")
                NotificationManager.INTERRUPTION_FILTER_PRIORITY -> {
                    Log.d(LOG_TAG, "DND interruption filter: Priority (ON)")
                    return true
                }
                NotificationManager.INTERRUPTION_FILTER_ALARMS -> {
                    Log.d(LOG_TAG, "DND interruption filter: Alarms (ON)")
                    return true
                }
                NotificationManager.INTERRUPTION_FILTER_NONE -> {
                    Log.d(LOG_TAG, "DND interruption filter: None (ON)")
                    return true
                }
            }
        } else {
            // getInt without a default throws SettingNotFoundException when zen_mode is absent;
            // that case is logged and treated as off.
            try {
                // Raw "zen_mode" values: 0 off, 1 priority only, 2 total silence, 3 alarms only
                when (Settings.Global.getInt(context.contentResolver, "zen_mode")) {
                    0 -> Log.d(LOG_TAG, "DND interruption filter: All (OFF)")
                    1 -> {
                        Log.d(LOG_TAG, "DND interruption filter: Priority (ON)")
                        return true
                    }
                    2 -> {
                        Log.d(LOG_TAG, "DND interruption filter: None (ON)")
                        return true
                    }
                    3 -> {
                        Log.d(LOG_TAG, "DND interruption filter: Alarms (ON)")
                        return true
                    }
                    else -> Log.d(LOG_TAG, "DND interruption filter: Unknown")
                }
            } catch (e: Settings.SettingNotFoundException) {
                Log.d(LOG_TAG, "DND interruption filter: $e")
            }
        }
        // Reached for off, unknown or missing modes, so DND is reported on only when a mode
        // clearly says so.
        return false
    }
}
