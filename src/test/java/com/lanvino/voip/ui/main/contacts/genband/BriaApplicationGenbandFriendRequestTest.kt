package com.lanvino.voip.ui.main.contacts.genband

import android.support.v7.widget.RecyclerView
import android.widget.Spinner

import com.lanvino.common.AppStartSupport
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.BuddiesAppSupport

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * A Genband friend request of the started app (own JVM, see pom) answered from the friends tab: the
 * request's row opens its actions, and "approve and add" puts the sender into the personal address
 * book on the SOPI server, as a friend whose presence is watched, and the request is gone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AppStartSupport.GenbandBrandApp::class)
class BriaApplicationGenbandFriendRequestTest {

    @Test
    fun requestApprovedAndAddedMakesTheSenderAFriend() {
        BriaApplicationGenbandContactsTest.aliceOnGenband()
        val main = BuddiesAppSupport.contactsTab(EContactsFilterType.FRIENDS)
        val alice = Controllers.get().accounts.getAccount(AccountsFilter.SIP)!!
        val request = BuddyRequest("sip:carol@example.com", "Carol", alice.nickname, IBuddyRequest.EBuddyRequestType.Genband, true)
        BriaGraph.buddyRequests.addNewBuddyRequest(request, true)

        val show = main.findViewById<Spinner>(R.id.screen_toolbar_left_spinner)!!
        val list = main.findViewById<RecyclerView>(R.id.fast_scroller_recycler)!!
        AppStartSupport.await("the request shown") { show.selectedItemPosition == 2 && list.adapter!!.itemCount == 1 }
        BuddiesAppSupport.row(main, 0).performClick()
        AppStartSupport.await("its actions") { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.buddy_request_action_recycler) != null }
        val actions = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.buddy_request_action_recycler)!!
        AppStartSupport.await("the actions listed") { actions.findViewHolderForAdapterPosition(1) != null }
        actions.findViewHolderForAdapterPosition(1)!!.itemView.performClick() // approve and add

        val module = BriaGraph.genbandContactModule!!
        AppStartSupport.await("Carol a friend") { module.getFriendList()!!.any { it.softphone == "carol@example.com" && it.isBuddy } }
        assertEquals("Carol", module.getFriendContactByPrimaryAddress("carol@example.com")!!.nickName)
        assertEquals(0, BriaGraph.buddyRequests.buddyRequestsList.size)
    }
}
