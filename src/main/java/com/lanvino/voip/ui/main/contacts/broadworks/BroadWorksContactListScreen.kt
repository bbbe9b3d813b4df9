/*
 * Contact list screen that uses the BroadWorks presenter and, on the BroadWorks tab, adds a popup
 * menu to the options dialog.
 */
package com.lanvino.voip.ui.main.contacts.broadworks

import android.view.Gravity

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactListScreen

@Layout(R.layout.contact_list_screen)
@Menu(R.menu.contact_list_menu)
class BroadWorksContactListScreen : ContactListScreen<BroadWorksContactListPresenter>() {

    override fun getPresenterClass(): Class<BroadWorksContactListPresenter> = BroadWorksContactListPresenter::class.java


    override fun showOptionsDialog() {
        super.showOptionsDialog()
        // After the base dialog is shown, the BroadWorks tab also gets a popup anchored to the
        // active item view. It is skipped when no item view is set.
        when (presenter.activeTab.tagName) {
            GlobalConstants.EContactsFilterType.BROADWORKS -> mActiveItemView?.let { showPopupMenu(R.menu.ldap_contact_list_operations, it, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL) }
            else -> {}
        }
    }
}
