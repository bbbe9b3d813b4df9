/*
 * Turns SMS on, registers alice's SIP account with SMS enabled, and logs a missed call from
 * 5551234 on that account. The notification then gains a second action, Send SMS. Launching its
 * saved intent must create exactly one SMS conversation and select the chat tab. It must also mark
 * the missed calls read and take the notification down.
 */
package com.lanvino.common.notification

import android.app.NotificationManager
import android.view.View
import com.lanvino.common.AppStartSupport
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.outside.store.AppStore
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The missed-call notification's Send SMS in the started, licensed app (own JVM, see pom), with SMS
 * on and alice's account taking SMS: it opens the SMS conversation with the number on the call's
 * account, in the chat tab, and marks the missed calls read.
 */
@RunWith(RobolectricTestRunner::class)
class BriaApplicationMissedCallSendSmsTest {

    @Test
    fun sendSmsOpensTheConversationWithTheNumberOnTheCallsAccount() {
        val app = AppStartSupport.startedApp()
        AppStartSupport.createStartedService(app)
        AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.productId, true)
        // The global SMS setting; together with the account's IsSMS flag, the test expects a
        // second action to appear.
        Controllers.get().settings.set(ESetting.Sms, true)
        // Alice's SIP template with IsSMS set, enabled and then awaited until it registers.
        val alice = Controllers.get().accounts.createAccount(AppStartSupport.sipTemplate("alice").apply { set(EAccountSetting.IsSMS, true) }).account
        Controllers.get().accounts.enableAccount(alice)
        AppStartSupport.await("alice registered") { alice.state == ERegistrationState.Registered }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val id = ENotificationType.MissedCall.ordinal
        // The accountId ties the missed call to alice, which decides the account the conversation
        // opens on.
        BriaGraph.callLogApi.put(CallLogEntity(number = "5551234", callType = CallType.MISSED, date = 1, isNew = true, accountId = alice.id)).blockingGet()

        // Waits until the notification shows two actions; the second must be Send SMS.
        AppStartSupport.await("the notification's Send SMS") { notifications.getNotification(id)?.actions?.size == 2 }
        val send = notifications.getNotification(id).actions[1]
        assertEquals(app.getString(R.string.tSendSms), send.title)
        // Launches the main screen with the intent saved in the Send SMS action's PendingIntent,
        // as tapping it would.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(send.actionIntent).savedIntent).setup().get()
        val imData = Controllers.get().im.imData
        // Exactly one SMS conversation must exist once the intent is handled.
        AppStartSupport.await("the SMS conversation") { imData.allSmsConversationsByModTime.size == 1 }
        assertEquals(BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, "alice@example.com", "5551234@example.com"), imData.allSmsConversationsByModTime[0].remoteKey)
        // The main screen must land on the chat tab.
        assertTrue(main.findViewById<View>(R.id.main_tab_chat)!!.isSelected)
        // The unread count and the notification are checked together, so both must have settled.
        AppStartSupport.await("read and taken down") { BriaGraph.callLogApi.getCountOfUnreadMissedCalls().blockingFirst() == 0 && notifications.getNotification(id) == null }
    }
}
