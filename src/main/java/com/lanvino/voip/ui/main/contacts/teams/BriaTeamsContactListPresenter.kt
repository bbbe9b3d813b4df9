/*
 * When the active contact tab's tag is the team filter, builds the selected row's bundle from its
 * XMPP buddy, with contact type, sub type and buddy id; any other tab gets the bundle from the
 * base presenter.
 */
package com.lanvino.voip.ui.main.contacts.teams

import android.os.Bundle

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.ui.main.contacts.ContactListPresenter

class BriaTeamsContactListPresenter : ContactListPresenter() {
    override fun getActiveItemData(): Bundle {
        val tagName = mContactTabManager.activeTab.tagName
        // The tag is compared by identity (===), so only the exact enum instance matches. The cast
        // below requires every row of the team tab's data provider to be an XmppBuddy, or a
        // ClassCastException is thrown.
        if (tagName === GlobalConstants.EContactsFilterType.TEAM) {
            val data = Bundle()
            data.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.TEAM)
            val contact = mContactTabManager.activeDataProvider.getItemAt(mActiveItemPosition) as XmppBuddy
            data.putString("CONTACT_SUB_TYPE", "XMPP")
            data.putString("KEY_BUDDY_ID", contact.uniqueIdentifier)
            return data
        }
        return super.getActiveItemData()
    }
}
