package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle

import com.lanvino.common.AppStartSupport
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest
import com.lanvino.common.modules.BriaGraph

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A Genband friend request of the started app (own JVM, see pom) answered from its action list:
 * "approve and add" puts the sender into the personal address book on the SOPI server, as a friend
 * whose presence is watched, and the request is gone.
 */
@RunWith(RobolectricTestRunner::class)
class BriaApplicationGenbandFriendRequestTest {

    @Test
    fun requestApprovedAndAddedMakesTheSenderAFriend() {
        BriaApplicationGenbandContactsTest.aliceOnGenband()
        val alice = Controllers.get().accounts.getAccount(AccountsFilter.SIP)!!
        val request = BuddyRequest("sip:carol@example.com", "Carol", alice.nickname, IBuddyRequest.EBuddyRequestType.Genband, true)
        BriaGraph.buddyRequests.addNewBuddyRequest(request, true)

        val presenter = GenbandBuddyRequestActionPresenter()
        presenter.onCreate()
        presenter.setConfiguration(Bundle().apply { putSerializable("REQUEST_BUDDY_ID", BriaGraph.buddyRequests.buddyRequestsList[0]) })
        presenter.initData()
        presenter.handleFriendRequestResponse(presenter.buddyRequest, IBuddyRequest.EGenbandResponseType.ApproveAndAdd)

        val module = BriaGraph.genbandContactModule!!
        AppStartSupport.await("Carol a friend") { module.getFriendList()!!.any { it.softphone == "carol@example.com" && it.isBuddy } }
        assertEquals("Carol", module.getFriendContactByPrimaryAddress("carol@example.com")!!.nickName)
        assertEquals(0, BriaGraph.buddyRequests.buddyRequestsList.size)
    }
}
