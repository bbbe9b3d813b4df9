/*
 * Drives the Genband contact list: it packs the selected friend, buddy request or directory entry
 * into a Bundle for follow-up screens, shows or hides the Directory tab as a SIP account's SIP
 * channel registers or drops, and switches to the Friends requests view when new buddy requests
 * arrive. It also watches the network and reports a loss only while the Directory tab is active.
 * An asynchronous already-friend check sends its one answer to the screen as a presenter event.
 * onCreate attaches the network observer; onDestroy detaches it and disposes any pending check.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.annotation.SuppressLint
import android.os.Bundle

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager.RegistrationChannelId
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject.ContactType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.INetworkObserver.EMobileType
import com.lanvino.common.network.INetworkObserver.ENetworkType
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.voip.ui.main.contacts.ContactListPresenter

import io.reactivex.disposables.Disposable

class GenbandContactsListPresenter : ContactListPresenter(), INetworkObserver {

    /**
     * Subscription of the latest already-friend check; it is replaced on each new check and
     * disposed in onDestroy so no result is fired after the presenter is gone.
     */
    private var calculateIsAlreadyFriendDisposable: Disposable? = null

    /**
     * Builds extras for the row at mActiveItemPosition, starting with CONTACT_TYPE set to the
     * active tab's tag; the Friends and Directory branches add keys and may overwrite
     * CONTACT_TYPE, while any other tab returns the base class's bundle and this one is dropped.
     */
    override fun getActiveItemData(): Bundle {
            val intent = Bundle()
            intent.putSerializable("CONTACT_TYPE", mContactTabManager.activeTab.tagName)

            when (mContactTabManager.activeTab.tagName) {
                EContactsFilterType.FRIENDS -> {
                    if (isRequestSubFilter) {
                        // In the requests sub-filter the position indexes the buddy request
                        // provider, not the tab's own data provider.
                        val request = mContactTabManager.buddyReqestDataProvider.getItemAt(mActiveItemPosition) as BuddyRequest
                        intent.putSerializable("REQUEST_BUDDY_ID", request)
                    } else {
                        val friend = activeTab.dataProvider.getItemAt(mActiveItemPosition) as GenbandFriendDataObject
                        // SIP friends are handed on as buddies: CONTACT_TYPE becomes BUDDIES and
                        // CONTACT_ID comes from the SipBuddy looked up by the friend's unique
                        // identifier. A friend whose type is none of eSip, ePab or eXmpp gets only
                        // the initial CONTACT_TYPE.
                        if (friend.type === ContactType.eSip) {
                            val buddy = mControllers.buddy.getBuddyByNewKey(friend.uniqueIdentifier)
                            intent.putSerializable("CONTACT_TYPE", EContactsFilterType.BUDDIES)
                            intent.putString("CONTACT_SUB_TYPE", "SIP")
                            intent.putString("CONTACT_ID", (buddy as SipBuddy).getContactId())
                            intent.putString("FRIEND_SIP", "SIP")

                        }
                        // PAB and XMPP friends stay FRIENDS and are identified by their key plus
                        // their type.
                        if (friend.type === ContactType.ePab || friend.type === ContactType.eXmpp) {
                            intent.putSerializable("CONTACT_TYPE", EContactsFilterType.FRIENDS)
                            intent.putString("FRIEND_KEY", friend.uniqueIdentifier)
                            intent.putSerializable("FRIEND_TYPE", friend.type)
                        }
                    }
                }
                EContactsFilterType.DIRECTORY -> {
                    val contact = activeTab.dataProvider.getItemAt(mActiveItemPosition) as GenbandFriendDataObject
                    intent.putSerializable("CONTACT_TYPE", EContactsFilterType.DIRECTORY)
                    // Directory entries carry their list index as well as key and type, so the
                    // receiver can address the row in the directory results.
                    intent.putInt("DIRECTORY_LIST_INDEX", mActiveItemPosition)
                    intent.putString("FRIEND_KEY", contact.uniqueIdentifier)
                    intent.putSerializable("FRIEND_TYPE", contact.type)
                }
                else -> return super.getActiveItemData()
            }
            return intent
        }

    override fun onCreate() {
        super.onCreate()
        BriaGraph.networkModule.attachWeakObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        BriaGraph.networkModule.detachObserver(this)
        calculateIsAlreadyFriendDisposable?.dispose()
    }

    /**
     * Only a SIP account's SIP channel matters: Directory is shown exactly when the state is
     * Registered and hidden for every other state, and tabs are reinitialised after each such
     * change even if visibility did not change. Other accounts and channels are ignored.
     */
    override fun onChannelStateChanged(account: Account, channel: RegistrationChannelId, state: IRegistrationChannelState) {
        when (account.type) {
            EAccountType.Sip -> if (channel.channel === ERegistrationChannel.Sip) {
                if (state === ESipRegistrationState.Registered) {
                    mContactTabManager.setTabVisibility(EContactsFilterType.DIRECTORY, true)
                } else {
                    mContactTabManager.setTabVisibility(EContactsFilterType.DIRECTORY, false)
                }
                firePresenterEvent(ContactListPresenter.Events.REINIT_TABS)
            }
            else -> {}
        }
    }

    override fun startDirectoryProcess(): Unit? = Unit

    /**
     * Clearing the active tab's provider drops directory results when the directory process
     * closes; startDirectoryProcess has nothing to prepare.
     */
    override fun closeDirectoryProcess(): Unit? {
        mContactTabManager.activeTab.dataProvider.clean()
        return Unit
    }

    @SuppressLint("RxSubscribeOnError")
    fun calculateIsAlreadyFriend() {
        val contact = activeTab.dataProvider.getItemAt(mActiveItemPosition) as GenbandFriendDataObject
        calculateIsAlreadyFriendDisposable?.dispose()
        calculateIsAlreadyFriendDisposable =
                BriaGraph.genbandContactModule!!
                        .calculateIsAlreadyFriend(contact.softphone)
                        .doOnError { throwable -> firePresenterEvent(Events.UPDATE_CALCULATE_ALREADY_FRIEND, java.lang.Boolean.FALSE) }
                        .subscribe({ genbandFriendDataObject -> firePresenterEvent(Events.UPDATE_CALCULATE_ALREADY_FRIEND, java.lang.Boolean.TRUE) }, { throwable -> })
    }

    override fun onNetworkConnected(conType: ENetworkType, cellType: EMobileType) {

    }

    override fun onNetworkDisconnected() {
        // Loss is reported only on the Directory tab; other tabs keep showing their data without
        // an event.
        if (activeTab.tagName === EContactsFilterType.DIRECTORY) {
            firePresenterEvent(Events.NETWORK_LOST)
        }
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {

    }

    /**
     * For example newRequestCount 2 switches to Friends with the requests sub-filter, making
     * isRequestSubFilter true; 0 leaves the current tab as it is.
     */
    override fun handleBuddyRequestNumberChanged(newRequestCount: Int, allRequestsCount: Int) {
        if (newRequestCount > 0) {
            mContactTabManager.setActiveTab(EContactsFilterType.FRIENDS)
            mContactTabManager.subFilterType = mContactTabManager.SUBTYPE_REQUESTS
        }
    }

    /**
     * subFilterType can still read REQUESTS while another tab is active, so the tab check keeps
     * other rows from being treated as buddy requests.
     */
    override val isRequestSubFilter: Boolean
        get() = mContactTabManager.subFilterType == mContactTabManager.SUBTYPE_REQUESTS && mContactTabManager.activeTab.tagName === EContactsFilterType.FRIENDS

    /**
     * UPDATE_CALCULATE_ALREADY_FRIEND carries a Boolean as its data; NETWORK_LOST carries none.
     */
    enum class Events : IPresenterEventTypeEnum {
        UPDATE_CALCULATE_ALREADY_FRIEND, NETWORK_LOST
    }
}
