/*
 * Keeps the launcher's dynamic app shortcuts in step with the call log on Android 7.1 and later.
 * Construction calls update, which rebuilds a fixed compose-message shortcut and subscribes to the
 * call-log stream. Each emission replaces all dynamic shortcuts with that message shortcut plus up
 * to three call shortcuts, skipping entries whose number matches the one kept just before. Each
 * call shortcut carries the contact's display name, a circular contact photo or the default
 * avatar, and a sip: intent to the main activity. Only one subscription is held at a time, and
 * destroy disposes of it.
 */
package com.lanvino.common.uiframework.helpers

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.support.annotation.RequiresApi

import com.lanvino.common.R
import com.lanvino.common.controller.calllog.CallLogApi
import com.lanvino.common.controller.calllog.compareNumber
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.getAssociatedContact
import com.lanvino.common.controller.calllog.getContactDisplayName
import com.lanvino.common.controller.calllog.getNumberForContacts
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.util.AndroidUtils

import io.reactivex.Maybe
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

/**
 * Android 7.1 plus
 */
@RequiresApi(Build.VERSION_CODES.N_MR1)
@TargetApi(Build.VERSION_CODES.M)
class BriaShortcutManager(
    private val context: Context,
    private val callLogApi: CallLogApi,
    private val settings: Settings
) : IBriaShortcutManager {

    /**
     * The !! makes construction throw at once if the system returns no ShortcutManager.
     */
    private val shortcutManager = context.getSystemService(ShortcutManager::class.java)!!
    /**
     * Assigned in update before the subscription that reads it is created, so updateShortcuts
     * never sees it uninitialised.
     */
    private lateinit var composeNewMessageShortcut: ShortcutInfo
    /**
     * The current call-log subscription; update replaces it and destroy disposes of it.
     */
    private var disposable: Disposable? = null

    init {
        // Property initialisers run in declaration order, so shortcutManager is already set when
        // this first update runs.
        update()
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    @TargetApi(Build.VERSION_CODES.M)
    override fun update() {

        // Rebuilt on each update, so its labels are read from the string resources again every
        // time.
        composeNewMessageShortcut = ShortcutInfo.Builder(context, "composeIM")
                .setShortLabel(context.getString(R.string.tComposeNewIM))
                .setLongLabel(context.getString(R.string.tComposeNewIM))
                .setIcon(Icon.createWithResource(context, R.drawable.icon_message_active)).setIntent(Intent(context, ModuleClassFinder.instance.getMainActivityClass()).apply {
                    // Separates this launch from the call shortcuts, which use
                    // FAST_SHORTCUT_ACTION_CALL.
                    action = "FAST_SHORTCUT_ACTION_MESSAGE"
                }).build()

        // Dropping the old subscription first means repeated update calls never leave two streams
        // rewriting the shortcuts.
        disposable?.dispose()

        // Errors are only printed; once onError fires, the stream has ended and shortcuts stop
        // following the call log until update runs again.
        disposable = callLogApi.all.subscribeBy(onError = { it.printStackTrace() }, onNext = {
            try {
                // An exception escaping onNext would end the subscription, so catching it here
                // keeps later call-log emissions flowing.
                updateShortcuts(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    private fun updateShortcuts(allCallLogs: List<CallLogEntity>) {

        // At most three call shortcuts, so four dynamic shortcuts in all when the compose shortcut
        // is counted.
        val groupedCallLogs = allCallLogs.toGroupedCallLogs(3)

        // Clearing first makes each emission a full replacement, so entries that drop out of the
        // grouped list disappear.
        shortcutManager.removeAllDynamicShortcuts()

        // Added on its own so the message shortcut is present even when the call log is empty.
        shortcutManager.addDynamicShortcuts(listOf(composeNewMessageShortcut))

        shortcutManager.addDynamicShortcuts(groupedCallLogs.map { callLog ->
            val displayName = callLog.getContactDisplayName()
            // blockingGet waits for the contact lookup and getIconFromContact waits for the photo
            // load, so each entry blocks the emitting thread.
            val icon = Icon.createWithBitmap(getIconFromContact(callLog.getAssociatedContact().blockingGet()))
            val callIntent = getCallIntent(callLog.getNumberForContacts())
            ShortcutInfo.Builder(context, callLog.id.toString())
                    .setShortLabel(displayName)
                    .setLongLabel(displayName)
                    .setIcon(icon).setIntent(callIntent).build()
        })
    }

    /**
     * Collapses runs of entries with the same number and stops once n are kept. Each entry is
     * compared only with the last kept one, so numbers A, A, B, A, C with n = 3 give A, B, A.
     */
    private fun List<CallLogEntity>.toGroupedCallLogs(n: Int): List<CallLogEntity> {

        var last: CallLogEntity? = null

        val groupedCallLogList = mutableListOf<CallLogEntity>()

        for (callLog in this) {
            if (last == null || !last.compareNumber(callLog)) {
                groupedCallLogList.add(callLog)
                last = callLog
            }
            // Checked right after a possible add, so the scan stops as soon as the nth entry is
            // kept.
            if (groupedCallLogList.size == n) break
        }

        return groupedCallLogList
    }

    /**
     * Returns a bitmap synchronously: the contact's photo as a 100x100 circle, or the default
     * avatar when there is no contact or getPhotoAsMaybe completes empty.
     */
    private fun getIconFromContact(contact: Contact?): Bitmap {

        // fromCallable defers decoding the avatar until it is subscribed, which happens only on
        // the fallback paths.
        val defaultPhoto = Maybe.fromCallable {
            (AndroidUtils.getDrawable(context, R.drawable.default_avatar) as BitmapDrawable).bitmap
        }

        return when (contact) {
            null -> {
                defaultPhoto
            }
            else -> {
                contact.getPhotoAsMaybe(context).map {
                    // get() blocks until Glide decodes the image; a failure travels through the
                    // Maybe and is rethrown by blockingGet to the catch in update.
                    GlideApp.with(context).asBitmap()
                            .load(it)
                            .circleCrop()
                            .into(100, 100)
                            .get()
                }.switchIfEmpty(defaultPhoto)
            }

        }.blockingGet()
    }

    /**
     * Builds a sip: URI from the number, so 1234 becomes sip:1234, with reserved characters
     * encoded by fromParts.
     */
    private fun getCallIntent(number: String?) = Intent(context, ModuleClassFinder.instance.getMainActivityClass()).apply {
        action = "FAST_SHORTCUT_ACTION_CALL"
        data = Uri.fromParts("sip", number, null)
    }

    /**
     * Only ends the subscription; shortcuts already published stay on the launcher.
     */
    override fun destroy() {
        disposable?.dispose()
    }
}
