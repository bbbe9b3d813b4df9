/*
 * Connects the team-aware presenter to the contact list screen. On the team tab, the options
 * action opens a popup menu of team operations under the selected row, placed at bottom and
 * horizontally centred. Every other tab keeps the inherited options dialog.
 */
package com.lanvino.voip.ui.main.contacts.teams

import android.view.Gravity

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactListScreen

@Layout(R.layout.contact_list_screen)
@Menu(R.menu.contact_list_menu)
class BriaTeamsContactListScreen : ContactListScreen<BriaTeamsContactListPresenter>() {
    override fun getPresenterClass(): Class<BriaTeamsContactListPresenter> {
        return BriaTeamsContactListPresenter::class.java
    }

    override fun showOptionsDialog() {
        if (presenter.activeTab.tagName === GlobalConstants.EContactsFilterType.TEAM) {
            val activeItemView = mActiveItemView
            // Copying mActiveItemView to a local lets the null check smart-cast it. If no row is
            // selected, the team tab shows no menu at all.
            if (activeItemView != null) {
                showPopupMenu(R.menu.teams_contact_list_operations, activeItemView, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            }
        } else {
            super.showOptionsDialog()
        }
    }
}
