/*
 * Shows the Genband contact list and turns user actions into navigation. The options dialog opens
 * a request-actions screen or a friend or directory popup, depending on the active tab and
 * sub-filter. The add-directory-friend menu item starts the presenter's asynchronous
 * already-friend check, whose answer returns as a presenter event and either shows a toast or
 * opens the contact edit screen filled from the selected entry. Adding a person on Friends opens
 * an empty edit screen.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactListScreen
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.contact_list_screen)
@Menu(R.menu.contact_list_menu)
class GenbandContactsListScreen : ContactListScreen<GenbandContactsListPresenter>() {

    override fun getPresenterClass(): Class<GenbandContactsListPresenter> =
        GenbandContactsListPresenter::class.java

    override fun showOptionsDialog() {
        super.showOptionsDialog()
        if (presenter.activeTab.tagName === EContactsFilterType.FRIENDS) {
            if (presenter.isRequestSubFilter) {
                // Request code 8; the bundle carries REQUEST_BUDDY_ID for the selected request.
                showScreenForResult(EScreenList.GENBAND_BUDDY_REQUEST_ACTIONS, 8, presenter.getActiveItemData())
            } else {
                // The popup is anchored under the active row; with no row view nothing is shown.
                mActiveItemView?.let { showPopupMenu(R.menu.friend_list_operations_v2, it, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL) }
            }
        } else if (presenter.activeTab.tagName === EContactsFilterType.DIRECTORY) {
            mActiveItemView?.let { showPopupMenu(R.menu.gb_directory_list_operations, it, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL) }
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        // Base events are already handled by super; only this presenter's events are handled here.
        if (event.type is GenbandContactsListPresenter.Events) {
            when (event.type as GenbandContactsListPresenter.Events) {
                GenbandContactsListPresenter.Events.UPDATE_CALCULATE_ALREADY_FRIEND ->
                    if (event.data as Boolean) {
                        toastLong(getString(R.string.tContactAlreadyExists))
                    } else {
                        handleToAddDirectoryContact()
                    }
                GenbandContactsListPresenter.Events.NETWORK_LOST -> {
                    toastLong(getString(R.string.tNoInternetConnection))
                    // After the warning the search view is closed.
                    mSearchView!!.close()
                }
            }
        }
    }

    override fun handleAddPerson() {
        if (presenter.activeTab.tagName === EContactsFilterType.FRIENDS) {
            addNewFriend()
        } else {
            super.handleAddPerson()
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        if (menuItem!!.itemId == R.id.contact_option_add_directory_friend) {
            // The check runs asynchronously, so the item still goes to super now and the edit
            // screen opens only later, on a FALSE answer.
            presenter.calculateIsAlreadyFriend()
        }
        return super.onMenuItemClick(menuItem)
    }

    private fun handleToAddDirectoryContact() {
        val bundle = presenter.getActiveItemData()
        // Reuses the directory bundle (key, type, index) and marks it as an edit.
        bundle.putString("SCREEN_ACTION", "ACTION_EDIT")
        goToContactEditScreen(bundle)
    }

    private fun addNewFriend() {
        val intent = Bundle()
        intent.putSerializable("CONTACT_TYPE", EContactsFilterType.FRIENDS)
        // No friend key is set, so the edit screen gets only the Friends type and the add action.
        intent.putString("SCREEN_ACTION", "ACTION_ADD")
        goToContactEditScreen(intent)
    }
}
