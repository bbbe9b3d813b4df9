/*
 * Marks the license and the IM feature as bought, starts the app, and switches IM & presence off
 * and SMS on. It then registers alice's SMS-enabled SIP account and waits for the dynamic
 * "composeIM" shortcut. Launching the main screen with that shortcut's intent must select the chat
 * tab and request the contacts permission.
 */
package com.lanvino.common.uiframework.helpers

import android.Manifest
import android.content.pm.ShortcutManager
import android.view.View
import com.lanvino.common.AppStartSupport
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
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
 * The app's "New message" shortcut in the started, licensed app (own JVM, see pom), with SMS only (the
 * chat tab lists SMS) and alice's account taking SMS: it opens the chat tab and starts its new
 * conversation, which asks for the contacts before a number is picked.
 */
@RunWith(RobolectricTestRunner::class)
class BriaApplicationNewMessageShortcutTest {

    @Test
    fun theNewMessageShortcutStartsANewConversationInTheChatTab() {
        // Both purchases are marked before the app starts, so they are in place from the first
        // start.
        AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.productId, true)
        AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.productId, true)
        val app = AppStartSupport.startedApp()
        AppStartSupport.createStartedService(app)
        // IM & presence off with SMS on leaves the chat tab listing SMS only.
        Controllers.get().settings.set(ESetting.ImPresence, false)
        Controllers.get().settings.set(ESetting.Sms, true)
        val alice = Controllers.get().accounts.createAccount(AppStartSupport.sipTemplate("alice").apply { set(EAccountSetting.IsSMS, true) }).account
        Controllers.get().accounts.enableAccount(alice)
        AppStartSupport.await("alice registered") { alice.state == ERegistrationState.Registered }
        val shortcuts = app.getSystemService(ShortcutManager::class.java)!!
        // The shortcut is published asynchronously, so the test polls the dynamic list for its id.
        AppStartSupport.await("the new message shortcut") { shortcuts.dynamicShortcuts.any { it.id == "composeIM" } }

        // Starts the main screen with the shortcut's own intent, as the launcher would.
        val main = Robolectric.buildActivity(MainActivity::class.java, shortcuts.dynamicShortcuts.first { it.id == "composeIM" }.intent).setup().get()
        assertTrue(main.findViewById<View>(R.id.main_tab_chat)!!.isSelected)
        // The shadow keeps the last permission request the activity made.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0])
        // The test expects request code 139 for this request.
        assertEquals(139, asked.requestCode)
    }
}
