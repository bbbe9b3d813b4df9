/*
 * Answers permission questions for one Context: ordinary permissions go through
 * PermissionHandler.checkPermission, while the overlay permission is read from the platform
 * Settings API.
 */
package com.lanvino.common.permission

import android.content.Context
import android.os.Build
import android.provider.Settings

class PermissionChecker(private val context: Context) {

    val specialPermissions: SpecialPermissions = SpecialPermissions()

    /**
     * Declared inner so it can use the outer checker's context.
     */
    inner class SpecialPermissions {
        fun canDrawOverlays(): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Settings.canDrawOverlays(context)
            } else {
                true // has permission by default on android < 6
            }
        }
    }

    fun isPermissionGranted(permission: String): Boolean {
        return PermissionHandler.checkPermission(context, permission)
    }
}
