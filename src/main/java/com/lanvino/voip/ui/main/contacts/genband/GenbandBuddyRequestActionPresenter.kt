/*
 * Presenter behind the action dialog for one Genband buddy request. setConfiguration reads the
 * request from the arguments and fires UPDATE_TITLE with its display name. initData fills the list
 * of four actions that the screen shows through the data provider. handleFriendRequestResponse
 * passes the chosen response to the shared buddy requests.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle

import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.voip.R

import java.util.LinkedList

class GenbandBuddyRequestActionPresenter : AbstractPresenter() {

    /**
     * This is the backing store for the data provider below, so the adapter sees changes to this
     * list directly.
     */
    private val mRequestActionList = LinkedList<IconizedListItem>()
    private val mRequestActionDataProvider = object : ISimpleDataProvider<IconizedListItem> {
        override fun getItemsCount() = mRequestActionList.size

        override fun getItemAt(position: Int) = mRequestActionList[position]

        // clean empties the same backing list.
        override fun clean() = mRequestActionList.clear()
    }


    private val buddyRequests: BuddyRequests
        get() = BriaGraph.buddyRequests

    lateinit var buddyRequest: BuddyRequest
        private set

    internal val requestActionDataProvider: ISimpleDataProvider<IconizedListItem>
        get() = mRequestActionDataProvider


    enum class Events : IPresenterEventTypeEnum {
        UPDATE_TITLE
    }


    /**
     * The list is cleared first, so calling this again does not add duplicate actions.
     */
    fun initData() {
        mRequestActionList.clear()

        // The screen matches taps by these label texts, so each label must use the same string
        // resource as the screen's constants. The 0 is passed as the icon argument.
        mRequestActionList.add(IconizedListItem(getString(R.string.tApprove), 0))
        mRequestActionList.add(IconizedListItem(getString(R.string.tApproveAndAdd), 0))
        mRequestActionList.add(IconizedListItem(getString(R.string.tDecline), 0))
        mRequestActionList.add(IconizedListItem(getString(R.string.tShowOffline), 0))
    }

    fun setConfiguration(args: Bundle?) {
        // Null arguments, or arguments without a BuddyRequest under this key, fail the cast to a
        // non-null type and throw.
        buddyRequest = args?.getSerializable("REQUEST_BUDDY_ID") as BuddyRequest
        firePresenterEvent(Events.UPDATE_TITLE, buddyRequest.displayName)
    }

    internal fun handleFriendRequestResponse(request: BuddyRequest, responseType: IBuddyRequest.EGenbandResponseType) {
        // For ApproveAndAdd the entry is added to the address book before the response is sent.
        // The `!!` throws if the Genband contact module is null.
        if (responseType == IBuddyRequest.EGenbandResponseType.ApproveAndAdd) {
            // add the friend to the address book first, then send the response

            BriaGraph.genbandContactModule!!.addAddressBookEntry(
                    GenbandContactDataConversion.getDataObject(request)
            )
        }
        buddyRequests.handleGenbandResponse(request, responseType)
    }

}
