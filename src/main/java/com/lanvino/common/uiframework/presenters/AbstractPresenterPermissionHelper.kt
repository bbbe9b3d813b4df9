/*
 * Runs an action only once a set of runtime permissions is held. If every permission is already
 * granted, the action runs at once; otherwise the callbacks are stored with the request code and
 * the injected requestPermissions function is asked to prompt. The caller must then pass the
 * outcome to handlePermissionResult, which runs the granted or denied callback when the request
 * code matches the stored one. Only one pending request is kept, and a newer request replaces it.
 */
package com.lanvino.common.uiframework.presenters

import com.lanvino.common.permission.PermissionChecker

class AbstractPresenterPermissionHelper(
    private val permissionChecker: PermissionChecker,
    private val requestPermissions: (Set<String>, Int, String) -> Unit
) {
    private data class Holder(val requestCode: Int, val whenAllGranted: () -> Unit, val whenSomeDenied: (() -> Unit)?)

    private var mContinuation: Holder? = null

    private val TAG = "AbstractPresenterPermissionHelper"

    fun executeDependingOnPermission(neededPermission: String, whenGranted: () -> Unit, whenDenied: (() -> Unit)?, requestCode: Int, explanation: String) {
        executeDependingOnMultiplePermissions(
            setOf(neededPermission),
            whenGranted,
            whenDenied,
            requestCode,
            explanation
        )
    }

    fun executeDependingOnMultiplePermissions(
        neededPermissions: Set<String>,
        whenAllGranted: () -> Unit,
        whenSomeDenied: (() -> Unit)?,
        requestCode: Int,
        explanation: String
    ) {

        // An empty set makes all() true, so whenAllGranted runs without any request.
        val results = neededPermissions.map { permissionChecker.isPermissionGranted(it) }

        if (results.all { it }) {
            whenAllGranted()
        } else {
            mContinuation = Holder(requestCode, whenAllGranted, whenSomeDenied)
            requestPermissions(neededPermissions, requestCode, explanation)
        }
    }

    /***
     * Will run associated permission handling if exists and parameters match.
     * @param requestCode request code of the permission request
     * @param allGranted whether all permissions were granted
     */
    fun handlePermissionResult(requestCode: Int, allGranted: Boolean) {
        mContinuation?.let {
            // Results for other request codes are ignored and leave the stored callbacks in place.
            if (it.requestCode == requestCode) {
                if (allGranted) {
                    it.whenAllGranted()
                } else {
                    it.whenSomeDenied?.invoke()
                }
            }
        }
    }
}
