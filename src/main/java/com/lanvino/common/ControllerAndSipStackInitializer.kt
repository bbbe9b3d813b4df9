/*
 * Starts the controller and the SIP stack on two daemon threads, and later tears them down. One
 * thread builds the Controller and publishes it. The other blocks until READ_PHONE_STATE is
 * granted, creates the SDK instance, then blocks again until the controller has been published, so
 * either thread may finish first. The stack manager and SDK instance are kept in fields so destroy
 * can stop them. Anything not yet created by the time destroy runs is skipped.
 */
package com.lanvino.common

import android.Manifest
import android.app.Application
import android.support.v4.os.UserManagerCompat

import com.lanvino.common.controller.Controller
import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.NoncriticalComponentsInitializer
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.permission.PhoneStatePermissionObservable
import com.lanvino.common.sdkwrapper.SipPhoneAndroidManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.Log
import com.counterpath.sdk.android.SipPhoneAndroid

import kotlin.concurrent.thread

object ControllerAndSipStackInitializer {
    private var TAG = "ControllerAndSipStackInitializer"

    private var mSipStackManager: SipStackManager? = null
    private var mSipPhoneAndroid: SipPhoneAndroid? = null

    fun initialize(application: Application) {
        Log.i(TAG, "isUserUnlocked: ${UserManagerCompat.isUserUnlocked(application)}")

        // Daemon threads do not keep the process alive if they are still blocked at shutdown.
        thread(isDaemon = true, name = "Controller-init-thread") {
            ControllerObservable.notifyNewValue(Controller(application))
        }

        thread(isDaemon = true, name = "SDK-init-thread") {
            Log.i(TAG, "initializeFramework: waiting on PHONE_STATE permission")
            // The observable is seeded with the current permission state. If the permission is
            // already granted, the filter below passes at once; otherwise the thread waits until
            // some later code publishes true.
            PhoneStatePermissionObservable.setNewValue(PermissionHandler.checkPermission(application, Manifest.permission.READ_PHONE_STATE))
            PhoneStatePermissionObservable.observable.filter { it }.blockingFirst()
            Log.i(TAG, "initializeFramework: PHONE_STATE permission granted.")

            mSipPhoneAndroid = SipPhoneAndroidManager.create(application, Settings.get(application))
            Log.d(TAG, "initializeFramework: SDK available")

            // Waits for the value published by the Controller-init thread. This is the only point
            // where the two threads meet.
            val controller = ControllerObservable.getObservable().blockingFirst()
            mSipStackManager = SipStackManager(application, controller, mSipPhoneAndroid!!)
            Log.d(TAG, "initializeFramework: SipStackManager initialized")

            // Observers get the stack manager before the controller is told about it. Noncritical
            // components start only after both steps.
            SipStackManagerInstanceObservable.notifyNewValue(mSipStackManager!!)
            controller.onStackManagerInitialized(mSipStackManager!!)

            NoncriticalComponentsInitializer.initialize(application, controller, mSipPhoneAndroid!!)
        }
    }

    /**
     * Stops the stack manager before destroying the SDK it was built on. Any throwable is logged
     * and swallowed. The fields are not cleared, so a second call repeats both steps.
     */
    fun destroy() {
        try {
            if (mSipStackManager != null) {
                Log.d(TAG, "die: Destroying SipStackManager")
                mSipStackManager?.stop()
                Log.d(TAG, "die: Destroyed SipStackManager")
            }
            if (mSipPhoneAndroid != null) {
                Log.d(TAG, "die: Destroying SDK")
                SipPhoneAndroidManager.destroy(mSipPhoneAndroid!!)
                Log.d(TAG, "die: Destroyed SDK")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Non fatal error during shutdown.", e)
        }
    }
}
