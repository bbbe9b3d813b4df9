/*
 * Backs a dialog that offers Accept, Ignore and Decline for one incoming buddy request.
 * setConfiguration must run before buddyRequest is read, because it fills the lateinit field and
 * sends the requester's name through UPDATE_TITLE. initData fills the list that the data provider
 * serves, and each chosen response goes straight to the shared buddy request handler.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.voip.R
import java.util.LinkedList

class BuddyRequestActionPresenter : AbstractPresenter() {

    private val mRequestActionList = LinkedList<IconizedListItem>()

    lateinit var buddyRequest: BuddyRequest
        private set

    enum class Events : IPresenterEventTypeEnum {
        UPDATE_TITLE
    }

    /**
     * Serves the list by position; clean empties it, so initData must run again before the list
     * has rows.
     */
    private val mRequestActionDataProvider = object : ISimpleDataProvider<IconizedListItem> {
        override fun getItemsCount(): Int {
            return mRequestActionList.size
        }

        override fun getItemAt(position: Int): IconizedListItem {
            return mRequestActionList[position]
        }

        override fun clean() {
            mRequestActionList.clear()
        }
    }

    private val buddyRequests: BuddyRequests
        get() = BriaGraph.buddyRequests

    internal val requestActionDataProvider: ISimpleDataProvider<IconizedListItem>
        get() = mRequestActionDataProvider

    fun initData() {
        mRequestActionList.clear()
        mRequestActionList.add(IconizedListItem(getString(R.string.tAccept), R.drawable.check_selected))
        mRequestActionList.add(IconizedListItem(getString(R.string.tIgnore), R.drawable.check_box_unselected))
        mRequestActionList.add(IconizedListItem(getString(R.string.tDecline), R.drawable.ic_offline))
    }

    fun setConfiguration(args: Bundle?) {
        // Requires a BuddyRequest under this key; a null Bundle or a missing entry makes the cast
        // throw instead of leaving the field unset.
        buddyRequest = args?.getSerializable("REQUEST_BUDDY_ID") as BuddyRequest
        val displayName = buddyRequest.displayName
        firePresenterEvent(Events.UPDATE_TITLE, displayName)
    }

    /**
     * The response type is passed on unchanged; the screen maps the clicked row to it.
     */
    fun handleRequestResponse(request: BuddyRequest, response: IBuddyRequest.EXmppResponseType) {
        buddyRequests.handleXmppResponse(request, response)
    }


}
