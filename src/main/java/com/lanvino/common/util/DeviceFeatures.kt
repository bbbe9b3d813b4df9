/*
 * Reports whether the device has GSM or CDMA telephony.
 */
package com.lanvino.common.util

import android.content.Context
import android.content.pm.PackageManager

class DeviceFeatures(private val context: Context) {

    /**
     * The package manager is queried only on first access, and the result is cached for this
     * instance.
     */
    val hasTelephony: Boolean by lazy {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM) or
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA)
    }
}
