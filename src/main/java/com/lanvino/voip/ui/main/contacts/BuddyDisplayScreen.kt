/*
 * Shows one buddy's details from the presenter's screenData snapshot and turns taps, menu choices
 * and dialog answers into presenter calls. The presenter reads the buddy from the bundle in
 * onCreate and again in onNewConfig. While the screen is started it is subscribed, and each
 * DATA_UPDATED or PRESENCE_UPDATED event rebuilds the whole view through showData. The
 * SHOW_PHONE_ITEM_ACTIONS_DIALOG bundle builds the call-choice dialog, whose last item asks the
 * presenter to choose another account. The ACCOUNT_SELECT screen's answer comes back through
 * onNewMessage, which hands the chosen id to the presenter.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu as AndroidMenu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.BuddyDisplayScreenPresenter.Events
import com.lanvino.voip.ui.main.misc.EScreenList

/**
 * One XMPP buddy's details: photo, name, company, presence, his numbers and softphone (a tap
 * calls, or offers the calls and the account to call on), e-mail and IM, and a menu to rename or
 * delete him. It is opened with the bundle that names the buddy under
 * [BuddyDisplayScreenPresenter.KEY_BUDDY_ID].
 */
@Menu(R.menu.buddy_display_menu)
@Layout(R.layout.buddy_display_screen)
class BuddyDisplayScreen : AbstractScreen<BuddyDisplayScreenPresenter>() {

    /**
     * Ids passed to showDialog and matched again in createDialog to decide which dialog to build.
     */
    companion object {
        private const val RENAME_DIALOG_ID = 1
        private const val DELETE_DIALOG_ID = 2
        private const val PHONE_ACTIONS_DIALOG_ID = 3
    }

    @InjectView(R.id.buddy_display_photo)
    private lateinit var mPhoto: ImageView
    @InjectView(R.id.buddy_display_name)
    private lateinit var mName: TextView
    @InjectView(R.id.buddy_display_company)
    private lateinit var mCompany: TextView
    @InjectView(R.id.buddy_display_presence)
    private lateinit var mPresence: TextView
    @InjectView(R.id.buddy_display_phones)
    private lateinit var mPhones: LinearLayout
    @InjectView(R.id.buddy_display_email)
    private lateinit var mEmail: TextView
    @InjectView(R.id.buddy_display_send_im)
    private lateinit var mSendIm: View

    override fun getPresenterClass(): Class<out BuddyDisplayScreenPresenter> = BuddyDisplayScreenPresenter::class.java

    override fun getTitle(): String? = presenter.screenTitle

    /**
     * The listeners are set once here, and prepareBuddyData reads the buddy from the opening
     * bundle so that screenData describes him when showData reads it.
     */
    override fun onCreate(config: Bundle?) {
        super.onCreate(config)
        mEmail.setOnClickListener { presenter.sendEmailButtonClicked() }
        mSendIm.setOnClickListener { presenter.sendImButtonClicked() }
        presenter.prepareBuddyData(config)
    }

    /**
     * A new bundle on a screen already created re-reads the buddy, but nothing is redrawn here;
     * the view follows at the next showData, from onStart or an update event.
     */
    override fun onNewConfig(config: Bundle?) {
        super.onNewConfig(config)
        presenter.prepareBuddyData(config)
    }

    // Subscribed only while shown, so a buddy removed meanwhile does not take another screen up.
    override fun onStart(config: Bundle?) {
        super.onStart(config)
        presenter.subscribe(this)
        // The view is redrawn on every start, because updates fired while the screen was
        // unsubscribed never reached it.
        showData()
    }

    override fun onStop(isFinishing: Boolean) {
        // Unsubscribing comes before super.onStop, so no presenter event reaches a stopping
        // screen.
        presenter.unsubscribe()
        super.onStop(isFinishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Each event's data is cast to what that event carries: an Intent to start, a String to
        // toast, or a Bundle for a dialog or for navigation.
        when (event.type as Events) {
            Events.DATA_UPDATED, Events.PRESENCE_UPDATED -> showData()
            Events.START_ACTIVITY -> activity.startActivity(event.data as Intent)
            Events.SHOW_MESSAGE_SHORT -> toastShort(event.data as String)
            Events.SHOW_MESSAGE_LONG -> toastLong(event.data as String)
            Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG -> showDialog(PHONE_ACTIONS_DIALOG_ID, event.data as Bundle)
            // The bundle goes to the account chooser, which createDialogForResult shows inside a
            // ScreenHolderDialog; its answer returns through onNewMessage.
            Events.SHOW_ACCOUNT_SELECTION_DIALOG -> showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, event.data as Bundle)
            // The presenter's bundle becomes the flow config of the conversation screen.
            Events.GO_TO_IM_CONVERSATION -> mCoordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
            Events.GO_UP -> mCoordinator.flow().goUp()
            else -> {}
        }
    }

    /**
     * Everything comes from a single screenData read. Company and e-mail are hidden with GONE
     * rather than left blank. Phone rows are removed and re-added, so repeated updates never stack
     * rows. The softphone row always comes last, and the menu is invalidated so rename and delete
     * follow the new data.
     */
    private fun showData() {
        val data = presenter.screenData
        mPhoto.setImageBitmap(data.contactImageBitmap)
        mName.text = data.contactNameInfoText
        mCompany.text = data.companyText
        mCompany.visibility = if (data.companyVisible) View.VISIBLE else View.GONE
        mPresence.text = data.presenceNoteText
        // The presence icon is drawn left of the text; 0 for the other sides means no drawable
        // there.
        mPresence.setCompoundDrawablesWithIntrinsicBounds(data.presenceIconResId, 0, 0, 0)
        mEmail.text = data.sendEmailButtonText
        mEmail.visibility = if (data.sendEmailFieldVisible) View.VISIBLE else View.GONE
        mPhones.removeAllViews()
        // A null phoneItems list adds no rows. Each row shows the number string and type, and its
        // tap passes the item's PhoneNumber itself to the presenter.
        data.phoneItems?.forEach { item -> addPhoneRow(item.number?.number, item.type) { presenter.phoneItemClicked(item.number!!) } }
        if (data.softphoneFieldVisible) {
            // The softphone row is labelled with the softphone type string, and its tap calls the
            // softphone instead of a number.
            addPhoneRow(data.softphoneButtonText, getString(R.string.tPhoneTypeSoftphone)) { presenter.callSoftphone() }
        }
        invalidateMenu()
    }

    private fun addPhoneRow(number: String?, type: String?, onClick: () -> Unit) {
        // The platform two-line item is inflated with mPhones as parent for its layout params but
        // not attached, and addView below attaches it; text1 holds the number, text2 the type.
        val row = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, mPhones, false)
        row.findViewById<TextView>(android.R.id.text1)!!.text = number
        row.findViewById<TextView>(android.R.id.text2)!!.text = type
        row.setOnClickListener { onClick() }
        mPhones.addView(row)
    }

    /**
     * Rename needs both an editable buddy and an editable display name, while delete needs only
     * the first. A menu without one of the items just skips it.
     */
    override fun updateMenuItems(menu: AndroidMenu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // A team buddy, or one whose account is not registered, is only shown.
        val editable = !presenter.isReadOnly
        menu.findItem(R.id.buddy_display_rename)?.isVisible = editable && presenter.screenData.displayNameEditable
        menu.findItem(R.id.buddy_display_delete)?.isVisible = editable
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.buddy_display_rename -> showDialog(RENAME_DIALOG_ID)
            R.id.buddy_display_delete -> showDialog(DELETE_DIALOG_ID)
            else -> return super.onMenuItemClick(item)
        }
        // Only rename and delete are handled here; every other item goes to super.
        return true
    }

    override fun createDialog(id: Int, data: Bundle?): Dialog? = when (id) {
        RENAME_DIALOG_ID -> {
            // The field starts with the current display name; Save passes the typed text as it is
            // to saveChanges, and Cancel just closes.
            val name = EditText(activity).apply { setText(presenter.screenData.displayNameText) }
            AlertDialog.Builder(activity).setTitle(R.string.tEdit).setView(name)
                    .setPositiveButton(R.string.tSave) { _, _ -> presenter.saveChanges(name.text.toString()) }
                    .setNegativeButton(R.string.tCancel, null).create()
        }
        DELETE_DIALOG_ID -> AlertDialog.Builder(activity).setMessage(R.string.tAreYouSureDialog)
                .setPositiveButton(R.string.tYes) { _, _ -> presenter.handleDeleteBuddy() }
                .setNegativeButton(R.string.tNo, null).create()
        // This dialog needs the bundle the presenter event supplied; showing it without one
        // throws.
        PHONE_ACTIONS_DIALOG_ID -> createPhoneActions(data!!)
        else -> super.createDialog(id, data)
    }

    /** The calls of the number on the account the presenter chose, and the choice of another account. */
    private fun createPhoneActions(data: Bundle): Dialog {
        // An absent PhoneNumber gives an empty number, and the nickname is null when no account
        // has the stored id.
        val number = data.getParcelable<PhoneNumber>("KEY_PHONE_NUMBER")?.number.orEmpty()
        val account = Controllers.get().accounts.getAccount(data.getInt("KEY_SELECTED_ACCOUNT"))?.nickname
        val types = BuddyDisplayScreenPresenter.CallType.values() // AudioCall, PrefixCall, VideoCall
        // The three call labels line up with CallType.values(), and the account choice, showing
        // the current nickname, is added last. With three types, which = 1 calls the number as
        // types[1], and which = 3 fails the which < types.size test and opens the account choice.
        val items = listOf(R.string.tCall, R.string.tPrefixCall, R.string.tVideoCall).map { getString(it) } + "${getString(R.string.tAccChooserDialog)} ($account)"
        // The title reads as the contact name followed by the number in brackets.
        return AlertDialog.Builder(activity).setTitle("${data.getString("KEY_CONTACT_NAME")} ($number)")
                .setItems(items.toTypedArray()) { _, which -> if (which < types.size) presenter.callNumber(number, types[which]) else presenter.chooseAccountOptionClicked() }
                .create()
    }

    // The account chooser shows over the details, in the dialog it closes once it answers.
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? =
            if (whichScreen == EScreenList.ACCOUNT_SELECT) ScreenHolderDialog.builder(activity).screen(whichScreen).bundle(data).build()
            else super.createDialogForResult(whichScreen, data)

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Only answers from the account chooser are used; a message without ACCOUNT_ID passes -1
        // to the presenter.
        if (sender === EScreenList.ACCOUNT_SELECT) presenter.finishAccountSelectAction(message.getInt("ACCOUNT_ID", -1))
    }
}
