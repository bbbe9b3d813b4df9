/*
 * A screen for adding an XMPP buddy: the address and display name fields are read when the menu's
 * add item is tapped and passed to the presenter's addBuddy. The outcome comes back as a presenter
 * event. On success the keyboard is hidden and the flow goes up; on failure the reason is shown in
 * a long toast. The presenter is subscribed in onCreate and unsubscribed in onDestroy, before the
 * base teardown runs.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * Adds an XMPP buddy by address (filled in when a conversation's peer is saved) and display name;
 * goes back up once the buddy is added, or tells why it was not.
 */
@Menu(R.menu.xmpp_buddy_add_menu)
@Layout(R.layout.xmpp_buddy_add_screen)
class XmppBuddyAddScreen : AbstractScreen<XmppBuddyAddPresenter>() {

    @InjectView(R.id.xmpp_buddy_add_address)
    private lateinit var mAddress: EditText

    @InjectView(R.id.xmpp_buddy_add_display_name)
    private lateinit var mDisplayName: EditText

    override fun getPresenterClass(): Class<out XmppBuddyAddPresenter> = XmppBuddyAddPresenter::class.java

    override fun getTitle(): String? = getString(R.string.tAddBuddy)

    override fun onCreate(config: Bundle?) {
        super.onCreate(config)
        presenter.subscribe(this)
        presenter.setConfiguration(config)
        // A number passed in the config under KEY_PHONE_NUMBER pre-fills the address; with no
        // config or no such key the field is left as laid out.
        config?.getString("KEY_PHONE_NUMBER")?.let { mAddress.setText(it) }
    }

    override fun onDestroy(isFinishing: Boolean) {
        presenter.unsubscribe()
        super.onDestroy(isFinishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (val result = event.data) {
            is AddBuddySuccess -> {
                hideKeyboard()
                mCoordinator.flow().goUp()
            }
            is AddBuddyFailure -> toastLong(result.reason)
        }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.mi_xmpp_buddy_add) {
            // No check is made here: empty fields go on as empty strings.
            presenter.addBuddy(mAddress.text.toString(), mDisplayName.text.toString())
            return true
        }
        return super.onMenuItemClick(item)
    }
}
