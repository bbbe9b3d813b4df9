/*
 * Decides which call-log menu actions are enabled for Genband accounts and where viewing a contact
 * leads. Each check looks up the row with getGroupItemAt and adds account settings to the base
 * presenter's answer, so the Genband rules for IM, video and transfer can only turn actions off.
 * Viewing a contact opens a Genband friend entry when no local contact matches.
 */
package com.lanvino.voip.ui.main.calllog.genband

import android.os.Bundle
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.ui.main.calllog.CallLogListPresenter
import com.lanvino.voip.ui.main.calllog.getNumberForContacts
import com.lanvino.voip.ui.main.calllog.isLocalContactExists

class GenbandCallLogListPresenter : CallLogListPresenter() {

    /**
     * Adding a contact needs a number that can be saved and no existing local contact for the row;
     * a missing row gives false.
     */
    override fun isMenuAddContactEnabled(position: Int): Boolean {
        val groupItem = getGroupItemAt(position)
        if (groupItem != null) {
            return getNumberForContacts(groupItem).isNotEmpty() && !isLocalContactExists(groupItem)
        }
        return false
    }

    override fun isMenuSendImEnabled(position: Int): Boolean {
        return !isMeetMeConference(position) && super.isMenuSendImEnabled(position)
    }

    override fun isMenuVideoCallEnabled(position: Int): Boolean {
        return !isMeetMeConference(position) && super.isMenuVideoCallEnabled(position)
    }

    /**
     * With no primary account, the base rule decides alone; otherwise the account's
     * disable-transfer flag turns transfer off.
     */
    override fun isMenuTransferCallEnabled(position: Int): Boolean {
        val account = mControllers.accounts.primaryAccount
        return (account == null || !account.getBool(EAccountSetting.GenbandAccDisableCallTransfer)) && super.isMenuTransferCallEnabled(position)
    }

    override fun onMenuViewContact(position: Int) {
        getGroupItemAt(position)?.let {
            // Falls back to super when a local contact exists, the external id is empty or the
            // Genband module has no friend for it; the return below skips that fallback.
            if (!isLocalContactExists(it) && it.externalId.isNotEmpty()) {
                BriaGraph.genbandContactModule?.getFriendContactByFriendKey(it.externalId)?.let {
                    val contact = GenbandContactDataConversion.getFriendsContact(it)
                    val contactId = contact.id
                    val data = Bundle(2).apply {
                        putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
                        putString("CONTACT_ID", contactId)
                    }
                    firePresenterEvent(CallLogListPresenter.Events.SHOW_CONTACT_DETAILS, data)
                    return
                }
            }
            super.onMenuViewContact(position)
        }
    }

    /**
     * Compares the row's number to its account's meet-me SIP URI, ignoring case; e.g.
     * "SIP:Room@host" matches "sip:room@host". An unknown row or account gives false.
     */
    private fun isMeetMeConference(position: Int): Boolean {
        getGroupItemAt(position)?.let {
            val account = mControllers.accounts.getAccount(it.accountId)
            return account?.let { account ->
                return it.number.equals(account.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri), true)
            } ?: false
        }
        return false
    }
}
