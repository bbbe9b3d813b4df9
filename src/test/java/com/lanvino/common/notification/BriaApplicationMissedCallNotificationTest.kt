/*
 * Starts the licensed app with alice registered, logs two missed calls in turn, and follows the
 * notification they bring. After the first call the test taps the notification's first action and
 * checks the dialer and the read state. After the second it sends the delete intent instead. The
 * unread count and the notification are polled together, so both must settle before the test goes
 * on.
 */
package com.lanvino.common.notification

import android.app.Notification
import android.app.NotificationManager
import android.widget.EditText
import com.lanvino.common.AppStartSupport
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.outside.store.AppStore
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The missed-call notification of the started, licensed app (own JVM, see pom): posted by the
 * notifications handler when a missed call is logged; its call-back action opens the dialer with the
 * number and marks the missed calls read; swiping it away marks them read too.
 */
@RunWith(RobolectricTestRunner::class)
class BriaApplicationMissedCallNotificationTest {

    @Test
    fun aMissedCallIsNotifiedCalledBackAndDismissed() {
        val app = AppStartSupport.startedApp()
        AppStartSupport.createStartedService(app)
        AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.productId, true)
        AppStartSupport.registeredAlice()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification id is its type's ordinal in the enum.
        val id = ENotificationType.MissedCall.ordinal
        // Writes a new missed call for the given number and blocks until the write completes; the
        // notification follows from that log write alone.
        val missed = { number: String -> BriaGraph.callLogApi.put(CallLogEntity(number = number, callType = CallType.MISSED, date = 1, isNew = true)).blockingGet() }
        // Reads the current count of unread missed calls from the stream's first value.
        val unread = { BriaGraph.callLogApi.getCountOfUnreadMissedCalls().blockingFirst() }

        missed("100")
        AppStartSupport.await("the notification") { notifications.getNotification(id) != null }
        val notification = notifications.getNotification(id)
        // A single missed call uses the single-missed-call title and shows the number as its text.
        assertEquals(app.getString(R.string.tSingleMissedCall), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("100", notification.extras.getString(Notification.EXTRA_TEXT))
        // Launches the main screen with the intent saved inside the first action's PendingIntent,
        // as tapping the action would.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.actions[0].actionIntent).savedIntent).setup().get()
        // The safe call leaves the text as "null" while the view is missing, so the wait keeps
        // polling.
        AppStartSupport.await("the number in the dialer") { main.findViewById<EditText>(R.id.dialer_edit)?.text.toString() == "100" }
        AppStartSupport.await("read and taken down") { unread() == 0 && notifications.getNotification(id) == null }

        // A second missed call, logged after the first was read, must post the notification again.
        missed("200")
        AppStartSupport.await("notified again") { notifications.getNotification(id) != null }
        // Sending the delete intent is what the system does when the notification is swiped away.
        notifications.getNotification(id).deleteIntent.send()
        AppStartSupport.await("read and taken down after the swipe") { unread() == 0 && notifications.getNotification(id) == null }
    }
}
