/*
 * Presenter for the contact list that adds BroadWorks handling to the active-item data.
 */
package com.lanvino.voip.ui.main.contacts.broadworks

import android.os.Bundle

import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.ui.main.contacts.ContactListPresenter

class BroadWorksContactListPresenter : ContactListPresenter() {

    /**
     * On the BroadWorks tab it returns the tab type and the active item's position; on any other
     * tab it uses the base behaviour.
     */
    override fun getActiveItemData(): Bundle =
        if (mContactTabManager.activeTab.tagName == GlobalConstants.EContactsFilterType.BROADWORKS) {
            Bundle().apply {
                putSerializable("CONTACT_TYPE", mContactTabManager.activeTab.tagName)
                putInt("CONTACT_ID", mActiveItemPosition)
            }
        } else super.getActiveItemData()
}
