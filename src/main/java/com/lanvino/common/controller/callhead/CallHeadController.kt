/*
 * Shows a floating bubble over other apps while a call is going on and the app is in the
 * background, and removes it otherwise. start merges the phone state and the app's visibility into
 * one boolean, drops repeats, and calls showHead or hideHead on the main thread. headView is the
 * shared state: it is set while a bubble is attached to the window manager. showHead builds the
 * bubble from the active call, or else the first listed call, and then loads the contact photo in
 * the background. Touching the bubble runs openApp, which hides it and brings the main activity
 * forward, and shutdown stops both streams and removes any bubble.
 */
package com.lanvino.common.controller.callhead

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.text.TextUtils
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.PhoneStateRxObservable
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

/**
 * The call head: while a call goes on and none of the app's screens is visible, a small bubble
 * floats over other apps with the caller's photo and name; touching it brings the app (and its
 * call screen) back. It needs the permission to draw over other apps, else nothing is shown.
 */
class CallHeadController(
    private val application: Application,
    private val settings: Settings,
    private val phoneCtrl: IPhoneCtrlEvents,
    private val contactsApi: ContactsApi
) {
    private val disposables = CompositeDisposable()
    private val windowManager = application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var headView: TextView? = null

    /** Starts following the phone and the app's visibility. */
    fun start() {
        // combineLatest emits only once both sources have emitted, and startWith gives the
        // visibility stream its current state at once, so a call that starts while the app is
        // already in the background shows the bubble without waiting for a visibility change.
        // Repeats are dropped, so a bubble skipped for lack of a call or permission is tried again
        // only after the value turns false and then true.
        disposables.add(Observable.combineLatest(
            PhoneStateRxObservable.getObservable(),
            BackgroundOrForegroundObservable.getObservable()
                .startWith(BackgroundOrForegroundObservable.getCurrentState()),
            BiFunction<IPhoneCtrlEvents.EPhoneState, BackgroundOrForegroundState, Boolean> { phone, app ->
                phone == IPhoneCtrlEvents.EPhoneState.eInCall && app == BackgroundOrForegroundState.Background
            })
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show -> if (show) showHead() else hideHead() },
                { Log.e(TAG, "call head stopped", it) }))
    }

    fun shutdown() {
        disposables.clear()
        // Removal is posted to the main thread, where the window is also added; clear has already
        // disposed any pending photo load.
        AndroidSchedulers.mainThread().scheduleDirect { hideHead() }
    }

    private fun showHead() {
        // With no active call the first listed call is used; with no call at all nothing is shown.
        val call = phoneCtrl.activeCall ?: phoneCtrl.callListCopy.firstOrNull() ?: return
        // Keeps a single bubble: a bubble already shown or a missing overlay permission ends here.
        if (headView != null || !PermissionChecker(application).specialPermissions.canDrawOverlays()) {
            return
        }
        val number = if (settings.getBool(ESetting.ShowUriDomain)) call.remoteUserWithDomain else call.remoteUser
        // The contact name comes first, then the SIP display name, then the number; for example,
        // if both names are empty, the bubble shows the number.
        val name = listOf(call.contactDisplayName, call.remoteSipDisplayName).firstOrNull { !TextUtils.isEmpty(it) } ?: number
        // 72 dp in pixels; at density 2.0 this is 144 px, used for both width and height so the
        // oval is a circle.
        val size = (HEAD_SIZE_DP * application.resources.displayMetrics.density).toInt()
        val view = TextView(application).apply {
            text = name
            gravity = Gravity.CENTER
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(HEAD_COLOR)
            }
            setTextColor(0xFFFFFFFF.toInt())
            setOnClickListener { openApp() }
        }
        // TYPE_APPLICATION_OVERLAY is required from Android O on, and older versions use
        // TYPE_PHONE; FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        val params = WindowManager.LayoutParams(size, size,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.END
        }
        windowManager.addView(view, params)
        // Set only after addView succeeds, so hideHead removes only a view that is attached.
        headView = view
        // The contact's photo, when the number belongs to a contact, replaces the plain bubble.
        disposables.add(contactsApi.contact.byNumber(call.remoteUser).asMaybe()
            .flatMap { it.getPhotoAsMaybe(application) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ photo ->
                if (headView === view) {
                    // The identity check drops a photo that arrives after this bubble was hidden
                    // or replaced.
                    view.background = RoundedBitmapDrawableFactory.create(application.resources, photo)
                        .apply { isCircular = true }
                }
            }, { Log.w(TAG, "no photo for the call head", it) }))
    }

    private fun hideHead() {
        val view = headView ?: return
        // Cleared before removeView, so a second call finds nothing and returns.
        headView = null
        windowManager.removeView(view)
    }

    private fun openApp() {
        // Hidden first, so the bubble is not left over the app it opens.
        hideHead()
        val activity = ModuleClassFinder.instance.mainActivityClass
        // NEW_TASK is needed to start an activity from the application context; REORDER_TO_FRONT
        // brings a running instance forward instead of starting another.
        application.startActivity(Intent(application, activity)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    private companion object {
        const val TAG = "CallHeadController"
        const val HEAD_SIZE_DP = 72
        const val HEAD_COLOR = 0xFF2E7D32.toInt()
    }
}
