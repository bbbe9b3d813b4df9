/*
 * Resolves the conversation's first participant to a Genband friend and uses it to supply the
 * presence icon, the subtitle note and the number to dial, falling back to the base conversation
 * presenter when nothing is found. Lookup tries the friends list by participant key first, then a
 * Genband directory contact chosen by an index that callers set through setDirectoryIndex, which
 * defaults to 0. Because the directory fallback uses that index and not the key, the index should
 * be set before the presenter reads presence or dials. Each property and call repeats the lookup
 * rather than caching the friend.
 */
package com.lanvino.voip.ui.main.im

import android.graphics.drawable.Drawable
import android.text.TextUtils

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.voip.R

class GenbandConvPresenter : ConvPresenter() {
    val TAG = "GenbandConvPresenter"
    private var directory_list_index: Int = 0

    /**
     * SMS conversations always get the SMS icon; otherwise the friend's status icon is used only
     * when the friend, presence, status and icon all exist, and any gap falls through to the base
     * class icon.
     */
    override val presenceIcon: Drawable
        get() {
            if (conversationData.isSmsType) {
                return resources.getDrawable(R.drawable.im_sms_icon)
            }
            val conversationFriend = getConversationFriend()
            val presence = conversationFriend?.presence
            val status = presence?.status
            val icon = if (conversationFriend == null || presence == null || status == null) null else status.getIcon(context)

            if (icon != null) {
                return icon
            }

            return super.presenceIcon
        }

    /**
     * Returns the friend's presence note for non-SMS conversations; in every other case it logs
     * and returns an empty string, and each getConversationFriend call here repeats the full
     * lookup.
     */
    override val subtitleText: String
        get() {
            if (!conversationData.isSmsType && getConversationFriend() != null) {
                if (getConversationFriend()!!.presence != null) {
                    return getConversationFriend()!!.presence!!.getPresenceNote(context)
                }
            }
            Log.i(TAG, "Presence status is  null")
            return ""
        }

    /**
     * Calling needs a created conversation, at least one active SIP account, and a SIP or SMS
     * conversation type.
     */
    override fun canCall(): Boolean {
        val accounts = mControllers.accounts.getAccounts(AccountsFilter.ACTIVE_SIP)
        return conversationData.isCreated && accounts != null && !accounts.isEmpty() && (conversationData.isSipType || conversationData.isSmsType)
    }

    /**
     * Dials the friend's softphone number, with the display name as the address and the nickname
     * as the name; a missing friend, softphone or display name makes this return without dialing
     * or reporting.
     */
    override fun callSipNumber() {
        if (getConversationFriend() != null) {
            val softPhoneNum = getConversationFriend()?.softphone
            val contactAddr = getConversationFriend()?.displayName
            if (softPhoneNum != null && contactAddr != null) {
                val contactName = getConversationFriend()!!.nickName
                BIAnalytics.get().reportUIClick("dial-from-IM")

                // When the phone controller refuses the call, its last error goes to the view as
                // an ON_IM_ERROR event.
                if (!mControllers.phone.call(softPhoneNum, contactAddr, contactName, CallData.ECallType.Generic)) {
                    val uiEvent = mControllers.phone.lastError
                    firePresenterEvent(ConvPresenter.Events.ON_IM_ERROR as IPresenterEventTypeEnum, uiEvent)
                }
            }
        }
    }

    /**
     * An empty first participant key gives null; an out-of-range directory index or an absent
     * Genband module also ends in null.
     */
    private fun getConversationFriend(): GenbandFriendDataObject? {
        val first = conversationData.participantSet.firstParticipantKey
        if (TextUtils.isEmpty(first)) {
            return null
        }

        // 1. fetch from friends
        var userFriend = FriendUtils.getFriendByKey(first)
        if (userFriend != null) {
            return userFriend
        }

        try {
            // 2. fetch from genband directory, done last
            userFriend = BriaGraph.genbandContactModule?.getDirectoryContactByIndexPosition(directory_list_index)
        } catch (IOOfBound: IndexOutOfBoundsException) {
            android.util.Log.i(TAG, "getConversationFriend: faild to get friend")
            IOOfBound.printStackTrace()
            return null
        }
        if (userFriend != null) {
            return userFriend
        }
        return null
    }


    /**
     * Selects which directory contact is used when the participant key matches no friend.
     */
    internal fun setDirectoryIndex(index: Int) {
        this.directory_list_index = index
    }

    /**
     * The buddy argument is ignored, so any presence change, once the conversation is created,
     * fires an action bar update.
     */
    override fun handleBuddyPresenceChanged(buddy: Buddy) {
        if (conversationData.isCreated) {
            firePresenterEvent(ConvPresenter.Events.UPDATE_ACTION_BAR as IPresenterEventTypeEnum)
        }
    }
}
