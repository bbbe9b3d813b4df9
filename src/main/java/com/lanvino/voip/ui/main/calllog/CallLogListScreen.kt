/*
 * Shows the presenter's call log rows in a RecyclerView. The adapter reads the row count, row
 * types and items straight from the presenter and keeps no copy. Presenter events say which rows
 * changed, were inserted by an expand or removed by a collapse, and ask for toasts, dialogs or
 * other screens. Taps, long presses and the row buttons reach the presenter as adapter positions.
 * The screen remembers the last call-button row, the last long-pressed row and the row that asked
 * for the contact picker, because the picker dialog, the popup menu and the picker result come
 * back later without a position.
 */
package com.lanvino.voip.ui.main.calllog

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu as AndroidMenu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.calllog.getFormattedNumber
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.misc.PickerPresenter

/**
 * The call log: a row per group of calls, the calls of a group under it while it is expanded
 * (a tap expands it on a phone, selects it on a tablet). A group's row calls back and opens or adds
 * its contact; a long press offers the actions on its number.
 */
@Menu(R.menu.call_log_list_menu)
@Layout(R.layout.calllog_list_screen)
open class CallLogListScreen<P : CallLogListPresenter> : AbstractScreen<P>() {

    @InjectView(R.id.calllog_list_screen_list)
    private lateinit var mList: RecyclerView
    @InjectView(R.id.calllog_list_screen_empty)
    private lateinit var mEmptyView: TextView
    @InjectView(R.id.calllog_list_screen_details)
    private lateinit var mDetails: LinearLayout

    /**
     * Holds no rows of its own; every count, type and bind is asked of the presenter.
     */
    private val mAdapter = CallLogAdapter()
    /** The group whose call button was pressed last: the action picker acts on it. */
    private var mCallButtonPosition = -1
    /**
     * The row that asked for the contact picker; onNewMessage hands it to the presenter together
     * with the picked contact.
     */
    private var mPickerPosition = -1
    /** The group whose operations menu shows. */
    private var mLongPressedPosition = -1

    @Suppress("UNCHECKED_CAST")
    override fun getPresenterClass(): Class<out P> = CallLogListPresenter::class.java as Class<P>

    override fun getTitle(): String? = presenter.getTitle()

    override fun onCreate(config: Bundle?) {
        super.onCreate(config)
        mList.layoutManager = LinearLayoutManager(activity)
        mList.adapter = mAdapter
        // The rows may still be empty here, before the presenter's first DATA_SET_UPDATED arrives.
        updateEmptyView()
        // The presenter sees the configuration both on creation and on each new configuration
        // (onNewConfig).
        presenter.onScreenNewConfig(config)
    }

    override fun onStart(config: Bundle?) {
        super.onStart(config)
        presenter.subscribe(this)
        // the rows may have changed while the screen was away
        mAdapter.notifyDataSetChanged()
        updateEmptyView()
        // Whether the delete items are visible depends on the presenter's rows, so updateMenuItems
        // is asked to read them again.
        invalidateMenu()
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onNewConfig(config: Bundle?) {
        super.onNewConfig(config)
        presenter.onScreenNewConfig(config)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        val data = event.data
        when (event.type) {
            // An Int is a single row changing in place, so the count is the same and the empty
            // view and menu are left alone. No data means a full rebuild, such as after the
            // presenter's call log subscription, and the count may have reached zero.
            CallLogAbstractPresenter.Events.DATA_SET_UPDATED -> if (data is Int) {
                mAdapter.notifyItemChanged(data)
            } else {
                mAdapter.notifyDataSetChanged()
                updateEmptyView()
                invalidateMenu()
            }
            CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG -> toastLong(data as String)
            // The pair is (first row, row count). For example, a group at row 3 whose 4 calls sit
            // right after it gives Pair(4, 4), which covers rows 4 to 7.
            CallLogListPresenter.Events.DATA_SET_COLLAPSED -> (data as Pair<*, *>).let { mAdapter.notifyItemRangeRemoved(it.first as Int, it.second as Int) }
            CallLogListPresenter.Events.DATA_SET_EXPANDED -> (data as Pair<*, *>).let { mAdapter.notifyItemRangeInserted(it.first as Int, it.second as Int) }
            CallLogListPresenter.Events.SHOW_CALL_REMINDER -> toastLong(data as String)
            // The position travels in the dialog bundle under KEY_POSITION, and createDialog reads
            // it back for the Yes button.
            CallLogListPresenter.Events.SHOW_CONFERENCE_CALL_CONFIRMATION -> showDialog(CONFERENCE_CONFIRMATION_DIALOG_ID, positionBundle(data as Int))
            CallLogListPresenter.Events.SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION -> showDialog(HOSTED_CONFERENCE_CONFIRMATION_DIALOG_ID, positionBundle(data as Int))
            // The bundle is passed through as the presenter built it; createActionPicker reads the
            // number and name from it but takes the row from mCallButtonPosition.
            CallLogListPresenter.Events.SHOW_PHONE_NUMBER_ACTION_PICKER -> showDialog(ACTION_PICKER_DIALOG_ID, data as Bundle)
            CallLogListPresenter.Events.SHOW_WEB_VIEW -> mCoordinator.flow(Bundle().apply { putString("webview_url", data as String) }).goTo(EScreenList.WEBVIEW)
            CallLogListPresenter.Events.SHOW_CONTACT_EDIT -> mCoordinator.flow(data as Bundle).goTo(EScreenList.CONTACT_EDIT)
            CallLogListPresenter.Events.SHOW_CONTACT_DETAILS -> mCoordinator.flow(data as Bundle).goTo(EScreenList.CONTACT_DISPLAY)
            CallLogListPresenter.Events.SHOW_BUDDY_DETAILS -> mCoordinator.flow(data as Bundle).goTo(EScreenList.BUDDY_DISPLAY)
            CallLogListPresenter.Events.SHOW_CONVERSATION -> mCoordinator.flow(data as Bundle).goTo(EScreenList.CONVERSATION)
            CallLogListPresenter.Events.SHOW_CONTACT_PICKER -> {
                // Stored before the picker opens, because its result comes back through
                // onNewMessage without the row.
                mPickerPosition = data as Int
                showScreenForResult(EScreenList.CONTACT_PICKER, 0, PickerPresenter.titled(getString(R.string.tAddToExistingContact)))
            }
            // The details pane finds its group by the group's id rather than by row position.
            CallLogListPresenter.Events.SHOW_CALL_LOG_DETAILS -> showDetails((data as Bundle).getLong("KEY_CALL_LOG_DETAILS_GROUP_ID"))
            else -> super.onPresenterEvent(event)
        }
    }

    /** The details pane (tablets): the party of the group with this id, and each of its calls. */
    private fun showDetails(groupId: Long) {
        // Searches every row for a group whose id (its first call's id) matches. If none matches,
        // the method returns and the pane keeps what it showed.
        val group = (0 until presenter.getItemsCount()).mapNotNull { presenter.getGroupItemAt(it) }.find { it.id == groupId } ?: return
        // Cleared first, so showing the pane again replaces its views instead of adding to them.
        mDetails.removeAllViews()
        mDetails.addView(TextView(activity).apply { text = "${group.displayName ?: ""}  ${group.entity.getFormattedNumber()}" })
        group.items.forEach {
            // Inflated against mDetails without attaching, so it gets the pane's layout params;
            // addView then attaches it.
            val call = CallHolder(LayoutInflater.from(activity).inflate(R.layout.calllog_list_call_item, mDetails, false))
            call.bind(it)
            mDetails.addView(call.itemView)
        }
        mDetails.visibility = View.VISIBLE
    }

    /**
     * Only the contact picker is shown as a dialog holding its screen; other screens take the
     * default.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? =
            if (whichScreen === EScreenList.CONTACT_PICKER) ScreenHolderDialog.builder(activity).screen(whichScreen).bundle(data).build()
            else super.createDialogForResult(whichScreen, data)

    /** The contact picked for the number of the row that asked (SHOW_CONTACT_PICKER). */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Only picker messages count here, and one without KEY_ITEM_CLICKED is ignored.
        if (sender === EScreenList.CONTACT_PICKER) {
            message.getString(PickerPresenter.KEY_ITEM_CLICKED)?.let { presenter.onContactForUpdateSelected(it, mPickerPosition) }
        }
    }

    private fun positionBundle(position: Int) = Bundle(1).apply { putInt(KEY_POSITION, position) }

    private fun updateEmptyView() {
        mEmptyView.visibility = if (presenter.getItemsCount() == 0) View.VISIBLE else View.GONE
    }

    override fun createDialog(id: Int, data: Bundle?): Dialog? {
        // Without a bundle the position is -1; a bundle lacking the key reads 0 under
        // Bundle.getInt.
        val position = data?.getInt(KEY_POSITION) ?: -1
        return when (id) {
            CONFERENCE_CONFIRMATION_DIALOG_ID -> AlertDialog.Builder(activity).setMessage(R.string.tConferenceCallConfirm)
                    .setPositiveButton(R.string.tYes) { _, _ -> presenter.onConferenceCallConfirmed(position) }
                    .setNegativeButton(R.string.tNo, null)
                    .create()
            HOSTED_CONFERENCE_CONFIRMATION_DIALOG_ID -> AlertDialog.Builder(activity).setMessage(R.string.tConferenceCallConfirm)
                    .setPositiveButton(R.string.tYes) { _, _ -> presenter.onHostedConferenceCallConfirmed(position) }
                    .setNegativeButton(R.string.tNo, null)
                    .create()
            // The only showDialog call with this id (SHOW_PHONE_NUMBER_ACTION_PICKER) passes a
            // Bundle.
            ACTION_PICKER_DIALOG_ID -> createActionPicker(data!!)
            else -> super.createDialog(id, data)
        }
    }

    /** The calls the group of the call button allows, on the number the presenter chose. */
    private fun createActionPicker(data: Bundle): Dialog {
        // Copied now, so the actions act on this row even if another call button is pressed before
        // the choice is made.
        val position = mCallButtonPosition
        val actions = listOf(
                Pair(R.string.tCall, { presenter.onMenuCall(position) }),
                Pair(R.string.tVideoCall, { presenter.onMenuVideoCall(position) }),
                Pair(R.string.tPrefixCall, { presenter.onMenuPrefixCall(position) }),
                Pair(R.string.tTransfer, { presenter.onMenuTransferCall(position) }))
        val enabled = listOf(presenter.isMenuCallEnabled(position), presenter.isMenuVideoCallEnabled(position),
                presenter.isMenuPrefixCallEnabled(position), presenter.isMenuTransferCallEnabled(position))
        // The two lists are parallel, so filtering by index keeps each label with its action. If
        // video call is off, offered holds call, prefix call and transfer, and which = 1 runs the
        // prefix call.
        val offered = actions.filterIndexed { index, _ -> enabled[index] }
        // A missing number gives an empty string, and with no name the title is just the number,
        // else "name (number)".
        val number = data.getParcelable<PhoneNumber>("KEY_PHONE_NUMBER")?.getNumber() ?: ""
        val name = data.getString("KEY_CONTACT_NAME").orEmpty()
        return AlertDialog.Builder(activity)
                .setTitle(if (name.isEmpty()) number else "$name ($number)")
                .setItems(offered.map { getString(it.first) }.toTypedArray()) { _, which -> offered[which].second() }
                .create()
    }

    override fun updateMenuItems(menu: AndroidMenu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // findItem may return null for a menu without the item, and the ?. then skips it.
        menu.findItem(R.id.call_log_menu_delete_all)?.isVisible = presenter.isMenuDeleteAllEnabled()
        menu.findItem(R.id.call_log_menu_delete_missed)?.isVisible = presenter.isMenuDeleteMissedEnabled()
        menu.findItem(R.id.call_log_menu_delete_conference)?.isVisible = presenter.isMenuDeleteConferenceEnabled()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.call_log_menu_delete_all -> presenter.onMenuDeleteAll()
            R.id.call_log_menu_delete_missed -> presenter.onMenuDeleteMissed()
            R.id.call_log_menu_delete_conference -> presenter.onMenuDeleteConference()
            else -> return super.onMenuItemClick(item)
        }
        // Consumed only for the three delete items; any other item went to super above.
        return true
    }

    private fun showGroupOperations(position: Int, anchor: View) {
        // Remembered because the popup callbacks below get the menu and item but not the row.
        mLongPressedPosition = position
        showPopupMenu(R.menu.call_log_list_operations, anchor)
    }

    override fun onBeforePopupMenuPops(menuId: Int, menu: AndroidMenu) {
        super.onBeforePopupMenuPops(menuId, menu)
        val p = presenter
        val position = mLongPressedPosition
        // A conference entry offers only what concerns the conference.
        val conferenceOnly = p.isMenuOnlyConferenceRelatedActionsAllowed(position)
        // The call items, SMS and IM require a non-conference entry, the two conference items
        // require a conference entry, and the contact and delete items ignore the split. On a
        // conference entry, call stays hidden even if isMenuCallEnabled is true.
        val visibility = mapOf(
                R.id.call_log_option_call to (!conferenceOnly && p.isMenuCallEnabled(position)),
                R.id.call_log_option_video_call to (!conferenceOnly && p.isMenuVideoCallEnabled(position)),
                R.id.call_log_option_prefix_call to (!conferenceOnly && p.isMenuPrefixCallEnabled(position)),
                R.id.call_log_option_transfer to (!conferenceOnly && p.isMenuTransferCallEnabled(position)),
                R.id.call_log_option_conference to (conferenceOnly && p.isMenuConferenceCallEnabled(position)),
                R.id.call_log_option_hosted_conference to (conferenceOnly && p.isMenuHostedConferenceCallEnabled(position)),
                R.id.call_log_option_view_contact to p.isMenuViewContactEnabled(position),
                R.id.call_log_option_add_contact to p.isMenuAddContactEnabled(position),
                R.id.call_log_option_update_contact to p.isMenuUpdateContactEnabled(position),
                R.id.call_log_option_sms to (!conferenceOnly && p.isMenuSendSmsEnabled(position)),
                R.id.call_log_option_im to (!conferenceOnly && p.isMenuSendImEnabled(position)),
                R.id.call_log_option_delete to p.isMenuDeleteEnabled())
        visibility.forEach { (id, visible) -> menu.findItem(id)?.isVisible = visible }
    }

    override fun onPopupMenuItemClick(menuId: Int, item: MenuItem, viewId: Int): Boolean {
        // Other popup menus go to super; an unknown item of this menu returns false.
        if (menuId != R.menu.call_log_list_operations) return super.onPopupMenuItemClick(menuId, item, viewId)
        val position = mLongPressedPosition
        when (item.itemId) {
            R.id.call_log_option_call -> presenter.onMenuCall(position)
            R.id.call_log_option_video_call -> presenter.onMenuVideoCall(position)
            R.id.call_log_option_prefix_call -> presenter.onMenuPrefixCall(position)
            R.id.call_log_option_transfer -> presenter.onMenuTransferCall(position)
            R.id.call_log_option_conference -> presenter.onMenuConferenceCall(position)
            R.id.call_log_option_hosted_conference -> presenter.onMenuHostedConferenceCall(position)
            R.id.call_log_option_view_contact -> presenter.onMenuViewContact(position)
            R.id.call_log_option_add_contact -> presenter.onMenuAddContact(position)
            R.id.call_log_option_update_contact -> presenter.onMenuUpdateContact(position)
            R.id.call_log_option_sms -> presenter.onMenuSendSms(position)
            R.id.call_log_option_im -> presenter.onMenuSendIm(position)
            R.id.call_log_option_delete -> presenter.onMenuDelete(position)
            else -> return false
        }
        return true
    }

    private inner class CallLogAdapter : RecyclerView.Adapter<CallLogListScreen<P>.Holder>() {

        override fun getItemCount() = presenter.getItemsCount()

        /**
         * A position with no item counts as a call row, since isGroup gives false for a missing
         * item.
         */
        override fun getItemViewType(position: Int) = if (presenter.isGroup(position)) TYPE_GROUP else TYPE_CALL

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == TYPE_GROUP) {
                GroupHolder(inflater.inflate(R.layout.calllog_list_group_item, parent, false))
            } else {
                CallHolder(inflater.inflate(R.layout.calllog_list_call_item, parent, false))
            }
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // A position past the rows gets no item, and the holder keeps its previous contents.
            presenter.getItemAt(position)?.let { holder.bind(it) }
        }
    }

    private abstract inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: CallLogItemModel)
    }

    private inner class GroupHolder(view: View) : Holder(view) {
        private val name = view.findViewById<TextView>(R.id.calllog_group_item_name)!!
        private val details = view.findViewById<TextView>(R.id.calllog_group_item_details)!!
        private val callTypes = view.findViewById<LinearLayout>(R.id.calllog_group_item_call_types)!!

        init {
            // adapterPosition is read at tap time, so rows shifted by an expand or collapse still
            // report their current position; during a layout change it can be
            // RecyclerView.NO_POSITION (-1).
            view.setOnClickListener { presenter.onItemClicked(adapterPosition) }
            view.setOnLongClickListener { showGroupOperations(adapterPosition, it); true }
            view.findViewById<View>(R.id.calllog_group_item_call)!!.setOnClickListener {
                // Recorded for createActionPicker, which has no position of its own when the
                // picker dialog is built.
                mCallButtonPosition = adapterPosition
                presenter.onItemCallButtonClicked(adapterPosition)
            }
            view.findViewById<View>(R.id.calllog_group_item_contact)!!.setOnClickListener { presenter.onItemContactButtonClicked(adapterPosition) }
        }

        override fun bind(item: CallLogItemModel) {
            val group = item as CallLogGroupItem
            // The selected state is what highlights the group that a tablet has selected.
            itemView.isSelected = group.isSelected
            // A group with no display name shows its formatted number in the name field.
            name.text = group.displayName ?: group.entity.getFormattedNumber()
            // The count appears only for more than one call: 3 items give " (3)", and 1 gives
            // nothing.
            val count = if (group.items.size > 1) " (${group.items.size})" else ""
            details.text = "${group.entity.getFormattedNumber()}$count  ${DateUtils.getRelativeTimeSpanString(group.entity.date)}"
            // Holders are recycled, so the old icons go before the new ones are added, or they
            // would pile up.
            callTypes.removeAllViews()
            group.callTypes.forEach { type ->
                callTypes.addView(ImageView(itemView.context).apply { setImageResource(iconOf(type)) })
            }
        }
    }

    private inner class CallHolder(view: View) : Holder(view) {
        private val type = view.findViewById<ImageView>(R.id.calllog_call_item_type)!!
        private val date = view.findViewById<TextView>(R.id.calllog_call_item_date)!!
        private val duration = view.findViewById<TextView>(R.id.calllog_call_item_duration)!!

        override fun bind(item: CallLogItemModel) {
            type.setImageResource(iconOf(item.callType))
            date.text = DateUtils.formatDateTime(itemView.context, item.entity.date,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
            // The recorded label goes before the duration, which formatElapsedTime treats as
            // seconds; 125 shows as "2:05".
            val recorded = if (item.isRecordInfoVisible) "${getString(R.string.tCallLogRecorded)}  " else ""
            duration.text = recorded + DateUtils.formatElapsedTime(item.entity.duration.toLong())
        }
    }

    /**
     * Maps a call type to its icon for both the group's type strip and each call row.
     */
    private fun iconOf(type: CallType) = when (type) {
        CallType.MISSED -> R.drawable.ic_stat_notify_call_missed
        CallType.INCOMING -> R.drawable.ic_call_log_incoming
        CallType.OUTGOING -> R.drawable.ic_call_log_outgoing
        CallType.CONFERENCE -> R.drawable.ic_conference_chat
        CallType.VOICE_MAIL -> R.drawable.ic_baseline_voicemail_24px
    }

    companion object {
        /**
         * The two view types that getItemViewType returns and onCreateViewHolder switches on.
         */
        private const val TYPE_GROUP = 0
        private const val TYPE_CALL = 1
        private const val KEY_POSITION = "KEY_POSITION"
        /**
         * The ids given to showDialog and matched again in createDialog; they need to differ from
         * each other.
         */
        private const val CONFERENCE_CONFIRMATION_DIALOG_ID = 1
        private const val HOSTED_CONFERENCE_CONFIRMATION_DIALOG_ID = 2
        private const val ACTION_PICKER_DIALOG_ID = 3
    }
}
