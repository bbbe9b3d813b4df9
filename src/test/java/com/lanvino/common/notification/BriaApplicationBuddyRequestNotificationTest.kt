/*
 * Starts the app, registers an XMPP account, posts a subscription request from carol, and checks
 * that it is notified under its type's id. The test then accepts the request, waits for carol to
 * become a buddy, and waits for the notification to go. Each step waits for the app's asynchronous
 * work instead of asserting at once.
 */
package com.lanvino.common.notification

import android.app.Notification
import android.app.NotificationManager
import com.lanvino.common.AppStartSupport
import com.lanvino.common.R
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccTemplateType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The buddy-request notification of the started app licensed for IM & presence (own JVM, see pom):
 * a subscription request handed to the buddy requests as the roster handler hands it is notified;
 * accepting it makes the sender a buddy and takes the notification down.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AppStartSupport.ImPresenceBoughtApp::class)
class BriaApplicationBuddyRequestNotificationTest {

    @Test
    fun aBuddyRequestIsNotifiedAndAcceptingItTakesItDown() {
        val app = AppStartSupport.startedApp()
        // A generic XMPP template for bob at example.com, turned into an account that the next
        // line waits on until it registers.
        val template = AccountTemplate("test", EAccountType.Xmpp, EAccTemplateType.Generic)
        template.set(EAccountSetting.UserName, "bob")
        template.set(EAccountSetting.Domain, "example.com")
        val bob = Controllers.get().accounts.createAccount(template).account
        AppStartSupport.await("registered") { bob.state == ERegistrationState.Registered }
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        // The notification is looked up by the ordinal of its type, so reordering the enum changes
        // the id the test reads.
        val id = ENotificationType.XmppSubscRequest.ordinal
        // Waits for the requests channel, so the request is not posted before the notifications
        // are set up.
        AppStartSupport.await("the notifications started") { manager.getNotificationChannel("requests_channel_id") != null }

        val request = BuddyRequest("carol@example.com", "Carol", bob.nickname, IBuddyRequest.EBuddyRequestType.Xmpp, true)
        BriaGraph.buddyRequests.addNewBuddyRequest(request, true)
        AppStartSupport.await("the notification") { notifications.getNotification(id) != null }
        // The title must be the app's new-buddy-request string.
        assertEquals(app.getString(R.string.tNewBuddyRequest), notifications.getNotification(id).extras.getString(Notification.EXTRA_TITLE))

        // Answers the same request object with Accept, as the user would from the notification.
        BriaGraph.buddyRequests.handleXmppResponse(request, IBuddyRequest.EXmppResponseType.Accept)
        // The buddy map's keys carry a jid, and the test waits until one of them reads carol's
        // address.
        AppStartSupport.await("carol a buddy") { Controllers.get().buddy.xmppBuddies.any { it.key.jid.toString() == "carol@example.com" } }
        // The same id must then hold no notification.
        AppStartSupport.await("taken down") { notifications.getNotification(id) == null }
    }
}
