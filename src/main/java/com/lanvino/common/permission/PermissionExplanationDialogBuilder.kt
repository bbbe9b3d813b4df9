/*
 * Builds a non-cancelable alert that names, in readable terms, the permissions the app wants, then
 * either starts the system permission request or reports the explained permissions as denied.
 * build reads all its inputs from a Bundle under the keys below and maps each permission through
 * getFromDictionary for the title. Both buttons record the outcome through
 * sendAnalyticsForExplanationDialog before they act. No dialog is built, and null is returned,
 * when either permission array is missing or empty.
 */
package com.lanvino.common.permission

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import com.lanvino.common.R
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.ui.CreateDialogThreadCheck
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.CrashInDebug

/**
 * Dialog builder for showing generic explanation dialog, from which you can navigate to permissions
 * request system dialog
 */
object PermissionExplanationDialogBuilder {

    const val TAG = "PermissionExplanationDialogBuilder"

    /**
     * Bundle keys read by build: both permission arrays must be non-empty, while REQUEST_CODE and
     * MESSAGE may be left out.
     */
    const val PERMISSIONS_TO_EXPLAIN = "PERMISSIONS_TO_EXPLAIN"
    const val PERMISSIONS_TO_REQUEST = "PERMISSIONS_TO_REQUEST"
    const val REQUEST_CODE = "REQUEST_CODE"
    const val MESSAGE = "MESSAGE"

    fun build(activity: AbstractActivity, bundle: Bundle): Dialog? {
        val permissionsToExplain = bundle.getStringArray(PERMISSIONS_TO_EXPLAIN)

        // Empty and missing arrays are treated alike: reported through CrashInDebug and answered
        // with null.
        if (permissionsToExplain.isNullOrEmpty()) {
            CrashInDebug.with(TAG, "No permissions to explain." )
            return null
        }

        val permissionsToRequest: Array<String>? = bundle.getStringArray(PERMISSIONS_TO_REQUEST)

        if (permissionsToRequest.isNullOrEmpty()) {
            CrashInDebug.with(TAG, "No permissions to request.")
            return null
        }

        // getInt yields 0 when the key is absent.
        val requestCode: Int = bundle.getInt(REQUEST_CODE)

        // For example, [CAMERA, RECORD_AUDIO] becomes the two localized labels joined as "label1,
        // label2".
        val permissionToExplainString = permissionsToExplain.joinToString(", ") { getFromDictionary(activity, it) }

        val title = "${activity.getString(R.string.app_name)} " +
                "${activity.getString(R.string.tWantsTo)} " +
                permissionToExplainString

        // A missing MESSAGE becomes an empty string, so the text then starts with a space before
        // the fixed reconsider and never-show strings.
        val message = "${bundle.getString(MESSAGE, "")} ${activity.getString(R.string.tReconsiderPermission)} ${activity.getString(R.string.tShowNever)}"

        CreateDialogThreadCheck.check()

        return AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.tOk) { _, _ ->
                    Log.d(TAG, "Explanation accepted for $permissionToExplainString")
                    sendAnalyticsForExplanationDialog(true, permissionsToExplain)
                    // The requested set may differ from the explained set; the system result
                    // reaches the activity under requestCode.
                    ActivityCompat.requestPermissions(activity, permissionsToRequest, requestCode)
                }
                .setNegativeButton(R.string.tCancel) { _, _ ->
                    Log.d(TAG, "Explanation declined for $permissionToExplainString")
                    sendAnalyticsForExplanationDialog(false, permissionsToExplain)
                    // Report the explained permissions as denied to the requester
                    activity.onRequestPermissionsResult(requestCode, permissionsToExplain,
                            IntArray(permissionsToExplain.size) { PackageManager.PERMISSION_DENIED })
                }
                .create()
    }

    /**
     * Known permissions map to localized labels. Any other string has the "android.permission."
     * prefix removed, so android.permission.SEND_SMS becomes SEND_SMS, and strings without the
     * prefix pass through unchanged.
     */
    private fun getFromDictionary(context: Context, androidPermission: String): String {
        return with(androidPermission) {
            when (this) {
                Manifest.permission.READ_EXTERNAL_STORAGE -> context.getString(R.string.tPermReadExternalStorage)
                Manifest.permission.READ_PHONE_STATE -> context.getString(R.string.tPermReadPhoneState)
                Manifest.permission.WRITE_CONTACTS -> context.getString(R.string.tPermWriteContact)
                Manifest.permission.CAMERA -> context.getString(R.string.tPermCamera)
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> context.getString(R.string.tPermUseExternal)
                Manifest.permission.RECORD_AUDIO -> context.getString(R.string.tPermMicrophone)
                Manifest.permission.READ_CONTACTS -> context.getString(R.string.tPermReadContact)
                else -> if (this.contains("android.permission.")) {
                    this.replace("android.permission.", "")
                } else this
            }
        }
    }

    /**
     * Sends one event carrying the accepted flag and the comma-joined permissions; any Throwable
     * from Analytics is swallowed, so the button action still runs.
     */
    private fun sendAnalyticsForExplanationDialog(accepted: Boolean, permissions: Array<String>) {
        try {
            Analytics.send("permission_explanation_outcome", Bundle().apply {
                putBoolean("accepted", accepted)
                putString("permissions", permissions.joinToString(","))
            })
        } catch (t: Throwable) { }
    }
}
