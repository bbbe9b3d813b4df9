package com.lanvino.voip.ui.main.im

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.graphics.Color
import android.speech.RecognizerIntent
import android.support.v7.app.AlertDialog
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu as AndroidMenu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.adapter.FilePickerListAdapter
import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.dataprovider.FilePickerDataProvider
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.filetransfer.FileTransferApi
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfXmppBuddyScreen
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.misc.PickerPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.plusAssign

/**
 * One conversation (IM, SMS, group or chat room): its messages, oldest first, and a field to
 * write and send the next one. The bundle it is opened with names the conversation, as
 * [ConvPresenter.initConversation] reads it. Its menu searches the messages; a long click selects a
 * message, and while messages are selected the menu copies or deletes them (deleting rejects a
 * pending file); it also picks files from the app's downloads folder to send. Scrolling to the top loads older messages; what is typed is kept as the
 * conversation's draft and tells the peer that I am typing. A tap on an offered incoming file
 * accepts it, on a rejected outgoing one sends it again, on a room's invitation link joins the room.
 * The menu also forwards the selected messages to buddies (or, from an SMS, to a number) picked,
 * adds buddies picked to the chat (a group chat then opens), saves the peer as a buddy or a
 * contact or adds the number to a contact picked, and takes words spoken. The subtitle is the
 * room's topic or the peer's presence note; while nothing can be sent the field says why.
 */
@Menu(R.menu.conv_menu)
@Layout(R.layout.conv_screen)
class ConvScreen : AbstractScreen<ConvPresenter>() {

    companion object {
        const val TAG = "ConvScreen"
        private const val VOICE_INPUT_REQUEST = 524
        private const val CONTACTS_REQUEST = 134
        private val CONTACTS = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        /** A room's invitation link, as rooms write it: pcr://<room>/join?roomName=<name>. */
        private val ROOM_INVITATION = Regex("pcr://([^/\\s]+)/join")
    }

    @InjectView(R.id.conv_screen_messages)
    private lateinit var mList: RecyclerView
    @InjectView(R.id.conv_screen_input)
    private lateinit var mInput: EditText
    @InjectView(R.id.conv_screen_send)
    private lateinit var mSend: View
    @InjectView(R.id.conv_screen_typing)
    private lateinit var mTyping: View
    @InjectView(R.id.conv_screen_search_view)
    private lateinit var mSearchView: CustomSearchView

    private val mAdapter = MessagesAdapter({ presenter.dataProvider.toggleSelection(it.id) }, ::messageClicked)
    private val disposables = CompositeDisposable()
    private var mCopyVisible = false
    private var mForwardVisible = false
    private var mTypingSent = false
    /** The message kept at the top of the list's view, and its offset there. */
    private var mKeptInView: Pair<Long, Int>? = null

    override fun getPresenterClass(): Class<out ConvPresenter> =
            if (BriaGraph.settings.getBool(ESetting.FeatureGenband)) GenbandConvPresenter::class.java else ConvPresenter::class.java

    override fun getTitle(): String? = presenter.getTitle()

    override fun onCreate(config: Bundle?) {
        super.onCreate(config)
        presenter.subscribe(this)
        mList.layoutManager = LinearLayoutManager(activity).apply { stackFromEnd = true }
        mList.adapter = mAdapter
        mList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Also called (0, 0) when a layout changes the rows shown: the messages shown become read.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layout = recyclerView.layoutManager as LinearLayoutManager
                presenter.dataProvider.setVisibleMessages(layout.findFirstVisibleItemPosition(), layout.findLastVisibleItemPosition())
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) presenter.dataProvider.loadMoreMessages()
            }
        })
        mInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                presenter.lastUnsentMessage = SpannableStringBuilder(s) // a copy: the field goes on changing
                // The peer hears only when I start or stop (the field empties).
                if (s.isNotEmpty() != mTypingSent) {
                    mTypingSent = s.isNotEmpty()
                    presenter.sendTypingNotification(mTypingSent)
                }
            }
        })
        mSend.setOnClickListener {
            if (presenter.sendMessage(mInput.text.toString())) mInput.setText("")
        }
        // Closing the search shows every message again.
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun searchFor(searchString: String) = presenter.dataProvider.filterData(searchString)
            override fun onOpened() {}
            override fun onClosed() {}
        })
        mSearchView.setDelayedSearchInterval(0)
        disposables += presenter.dataProvider.selectedMessageCountObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { invalidateMenu() }, ConvScreenOnStartErrorConsumer)
        disposables += presenter.copySelectedVisibleObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { mCopyVisible = it; invalidateMenu() }, ConvScreenOnStartErrorConsumer)
        disposables += presenter.forwardSelectedVisibleObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { mForwardVisible = it; invalidateMenu() }, ConvScreenOnStartErrorConsumer)
        // Subscribed before the conversation opens: the list stream starts with its first subscriber
        // and keeps only what comes after. It hands on the list it goes on changing: the adapter keeps
        // a copy taken on the stream's own thread. The list goes to the end when it opens and when a
        // message comes at the end; otherwise (a status read or changed, older messages loaded above)
        // the top message in view (not a day's divider, which older ones go below) stays where it is.
        // Until the list is laid out after a change, the rows in view are those of before it.
        disposables += presenter.dataProvider.source
                .map { it.toList() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    val layout = mList.layoutManager as LinearLayoutManager
                    val old = mAdapter.messages
                    if (!mList.hasPendingAdapterUpdates()) {
                        val top = (layout.findFirstVisibleItemPosition()..layout.findLastVisibleItemPosition())
                                .firstOrNull { position -> old.getOrNull(position)?.msgType != 5 } ?: -1
                        mKeptInView = old.getOrNull(top)?.let { message -> Pair(message.id, (layout.findViewByPosition(top)?.top ?: 0) - mList.paddingTop) }
                    }
                    val anchor = it.indexOfFirst { message -> message.id == mKeptInView?.first }
                    mAdapter.messages = it
                    mAdapter.notifyDataSetChanged()
                    if (anchor >= 0 && old.lastOrNull()?.id == it.last().id) {
                        layout.scrollToPositionWithOffset(anchor, mKeptInView!!.second)
                    } else if (it.isNotEmpty()) {
                        mKeptInView = null
                        mList.scrollToPosition(it.size - 1)
                    }
                }, ConvScreenOnStartErrorConsumer)
        if (config != null) presenter.initConversation(config)
    }

    override fun onDestroy(isFinishing: Boolean) {
        disposables.clear()
        presenter.unsubscribe()
        // The presenter holds one conversation: the next screen opens the next with a new one.
        if (isFinishing) destroyPresenter()
        super.onDestroy(isFinishing)
    }

    override fun updateTitle() {
        super.updateTitle()
        toolbar?.subtitle = presenter.subtitleText
    }

    /** The field takes text only while the conversation can send, and says why not otherwise. */
    private fun updateSendState() {
        val refusal = presenter.canSendMessages()
        mInput.isEnabled = refusal == 0
        mInput.hint = if (refusal == 0) null else getString(refusal)
        invalidateMenu()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as ConvPresenter.Events) {
            ConvPresenter.Events.GO_UP -> mCoordinator.flow().goUp()
            ConvPresenter.Events.CONVERSATION_UPDATED, ConvPresenter.Events.CHAT_STATE_CHANGED -> {
                updateTitle()
                updateSendState()
            }
            ConvPresenter.Events.TITLE_UPDATED, ConvPresenter.Events.UPDATE_ACTION_BAR -> updateTitle()
            // Another conversation: this screen goes and one opens on it.
            ConvPresenter.Events.FORWARD_MESSAGES, ConvPresenter.Events.START_CONVERSATION, ConvPresenter.Events.GO_TO_CHAT_ROOM -> {
                mCoordinator.flow().goUp()
                mCoordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
            }
            ConvPresenter.Events.GO_TO_CONTACT_EDIT_SCREEN -> mCoordinator.flow(event.data as Bundle).goTo(EScreenList.CONTACT_EDIT)
            ConvPresenter.Events.GO_TO_ADD_XMPP_BUDDY_SCREEN -> mCoordinator.flow(event.data as Bundle).goTo(EScreenList.XMPP_BUDDY_ADD)
            ConvPresenter.Events.ADD_MESSAGE_WORD -> mInput.append(if (mInput.text.isEmpty()) "${event.data}" else " ${event.data}")
            ConvPresenter.Events.MESSAGES_FETCHED -> presenter.dataProvider.refilter()
            // Only a tablet's two panes show the list beside the conversation, to mark it there.
            ConvPresenter.Events.PUBLISH_ACTIVE_CONVERSATION, ConvPresenter.Events.DESELECT_ALL_CONVERSATIONS -> {}
            ConvPresenter.Events.INVALIDATE_MENU -> invalidateMenu()
            ConvPresenter.Events.CLEAR_SELECTION -> presenter.dataProvider.clearSelection()
            ConvPresenter.Events.SET_INPUT_TEXT -> {
                mTypingSent = !(event.data as CharSequence?).isNullOrEmpty() // a restored draft is not typing
                mInput.setText(event.data as CharSequence?)
            }
            ConvPresenter.Events.USER_TYPING -> mTyping.visibility = if (event.data == true) View.VISIBLE else View.GONE
            // The presenter sends either a text or a string resource id.
            ConvPresenter.Events.SHOW_TOAST, ConvPresenter.Events.ON_IM_ERROR -> when (val data = event.data) {
                is Int -> toastLong(data)
                null -> {}
                else -> toastLong(data.toString())
            }
            // The selected messages' text, as the presenter gathered it.
            ConvPresenter.Events.SEND_TO_CLIPBOARD -> (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText(null, (event.data as InstantMessageDataProvider.GetSelectedMessagesAsStringResult).text))
            // A buddy with several numbers: the chosen one comes back to onNewMessage.
            ConvPresenter.Events.SHOW_XMPP_NUMBER_CHOOSER -> showScreenForResult(EScreenList.XMPP_NUMBER_CHOOSER, 0,
                    Bundle().apply { putBundle(ChooseNumberOfXmppBuddyScreen.IN_BUDDY_KEY, (event.data as XmppBuddy).key.toBundle()) })
            else -> {}
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        when (menuItem?.itemId) {
            R.id.conv_mi_search -> mSearchView.open(true)
            R.id.conv_mi_copy -> presenter.prepareSelectedMessagesForCopying()
            R.id.conv_mi_delete -> presenter.deleteSelectedMessages()
            R.id.conv_mi_send_file -> showFilePicker()
            R.id.conv_mi_forward -> if (presenter.isSMS()) showScreenForResult(EScreenList.SMS_PICKER, 0, picking(R.string.tSendSms))
                else showScreenForResult(EScreenList.BUDDY_PICKER, 0, picking(R.string.tChooseBuddies).apply { putString(PickerPresenter.KEY_ACTION, ConvPresenter.ACTION_FORWARD) })
            R.id.conv_mi_add_participants -> showScreenForResult(EScreenList.BUDDY_PICKER, 0, picking(R.string.tChooseBuddies)
                    .apply { putStringArrayList(PickerPresenter.KEY_PARTICIPANTS, presenter.getParticipantList()) })
            R.id.conv_mi_save_buddy -> presenter.handleSaveBuddy()
            R.id.conv_mi_save_contact -> presenter.handleSaveContact()
            R.id.conv_mi_add_to_existing -> if (checkPermission(Manifest.permission.READ_CONTACTS) && checkPermission(Manifest.permission.WRITE_CONTACTS))
                showScreenForResult(EScreenList.CONTACT_PICKER, 0, picking(R.string.tChooseContact))
                else requestPermissions(CONTACTS, CONTACTS_REQUEST, getString(R.string.tPermissionContacts))
            R.id.conv_mi_voice_input -> activity.startActivityForResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), VOICE_INPUT_REQUEST)
            else -> return super.onMenuItemClick(menuItem)
        }
        return true
    }

    private fun picking(title: Int) = PickerPresenter.titled(getString(title))

    /**
     * Copy, forward and delete show only while messages are selected (copy also needs text in them
     * that may be copied, forward text or a file that may be sent again); the others as the
     * conversation allows them.
     */
    override fun updateMenuItems(menu: AndroidMenu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        val selected = presenter.dataProvider.selectedMessagesCount > 0
        menu.findItem(R.id.conv_mi_copy)?.isVisible = selected && mCopyVisible
        menu.findItem(R.id.conv_mi_delete)?.isVisible = selected
        menu.findItem(R.id.conv_mi_forward)?.isVisible = selected && mForwardVisible
        menu.findItem(R.id.conv_mi_add_participants)?.isVisible = presenter.canAddMoreParticipants()
        menu.findItem(R.id.conv_mi_save_buddy)?.isVisible = presenter.canSaveBuddy()
        menu.findItem(R.id.conv_mi_save_contact)?.isVisible = presenter.canSaveContact()
        menu.findItem(R.id.conv_mi_add_to_existing)?.isVisible = presenter.canAddToExisting()
        menu.findItem(R.id.conv_mi_voice_input)?.isVisible = presenter.isVoiceInputEnabled()
        menu.findItem(R.id.conv_mi_send_file)?.isVisible = presenter.isFileTransferEnabled()
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? =
            if (whichScreen === EScreenList.XMPP_NUMBER_CHOOSER)
                ScreenHolderDialog.builder(activity).screen(EScreenList.XMPP_NUMBER_CHOOSER).bundle(data).build()
            else super.createDialogForResult(whichScreen, data)

    /** The contacts may be read and written now: the contact to add the number to is picked. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CONTACTS_REQUEST && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            showScreenForResult(EScreenList.CONTACT_PICKER, 0, picking(R.string.tChooseContact))
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        val picked = message.getStringArrayList(PickerPresenter.KEY_ITEMS) ?: arrayListOf()
        when {
            sender === EScreenList.XMPP_NUMBER_CHOOSER -> presenter.callXmppNumber(message.getString(ChooseNumberOfXmppBuddyScreen.RESULT_SELECTED_NUMBER))
            sender === EScreenList.SMS_PICKER -> presenter.forwardSMSTo(message.getParcelableArrayList(PickerPresenter.KEY_NUMBERS) ?: arrayListOf())
            sender === EScreenList.CONTACT_PICKER -> picked.firstOrNull()?.let { presenter.handleAddToExisting(it) }
            sender === EScreenList.BUDDY_PICKER && message.getString(PickerPresenter.KEY_ACTION) == ConvPresenter.ACTION_FORWARD ->
                presenter.forwardSelectedMessagesTo(picked)
            sender === EScreenList.BUDDY_PICKER -> presenter.addParticipants(picked)
        }
    }

    /** The files of the app's downloads folder; a tap selects or unselects one, Send sends the selected ones. */
    private fun showFilePicker() {
        val files = FilePickerDataProvider(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!)
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = FilePickerListAdapter(files, RequestOptions(), Glide.with(activity), object : IOnRecyclerViewItemEventsListener {
            override fun onItemClick(item: View, position: Int) = (list.adapter as FilePickerListAdapter).toggleSelectionByIndex(position)
            override fun onItemLongClick(item: View, position: Int) {}
        }, object : IDataProviderEvents {
            override fun onListLoaded(size: Int) {}
            override fun onListLoading() {}
        }, activity)
        AlertDialog.Builder(activity).setTitle(R.string.tSendFile).setView(list)
                .setPositiveButton(R.string.tSend) { _, _ -> presenter.sendFiles(files.selectedPaths) }.show()
    }

    /**
     * An offered incoming file is accepted (once writing is permitted), a rejected outgoing one
     * retried; a room's invitation link joins the room.
     */
    private fun messageClicked(message: MessageListItemData) {
        val state = message.status and 0xFF
        when (message.msgType) {
            MessageListItemData.MESSAGE_TYPE_INCOMING_FILE_TRANSFER, MessageListItemData.MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER ->
                if (state == FileTransferApi.STATE_OFFERED) presenter.acceptIncomingFileClicked(message)
            MessageListItemData.MESSAGE_TYPE_OUTGOING_FILE_TRANSFER, MessageListItemData.MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER ->
                if (state == FileTransferApi.STATE_REJECTED) presenter.dataProvider.retry(message)
            else -> ROOM_INVITATION.find(message.message ?: "")?.let { presenter.joinRoom(it.groupValues[1]) }
        }
    }

    /**
     * One row per message: incoming ones on the left, sent ones (and files sent) on the right, selected
     * ones marked; a file's row also says how far its transfer is.
     * A long click on a message (not on a date divider) goes to onLongClick, a click to onClick.
     */
    private class MessagesAdapter(val onLongClick: (MessageListItemData) -> Unit, val onClick: (MessageListItemData) -> Unit)
        : RecyclerView.Adapter<MessagesAdapter.Holder>() {
        var messages: List<MessageListItemData> = emptyList()

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val text: TextView = view.findViewById<TextView>(R.id.conv_message_text)!!
            val time: TextView = view.findViewById<TextView>(R.id.conv_message_time)!!
            val transfer: TextView = view.findViewById<TextView>(R.id.conv_message_transfer)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                Holder(LayoutInflater.from(parent.context).inflate(R.layout.conv_message_item, parent, false))

        override fun getItemCount() = messages.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val message = messages[position]
            holder.text.text = message.message
            holder.time.text = message.timeString
            val transfer = transferState(message, holder.itemView.context)
            holder.transfer.text = transfer
            holder.transfer.visibility = if (transfer == null) View.GONE else View.VISIBLE
            (holder.itemView as android.widget.LinearLayout).gravity = if (message.isOutgoing()) Gravity.END else Gravity.START
            holder.itemView.setBackgroundColor(if (message.selected)
                ContextCompat.getColor(holder.itemView.context, R.color.message_selected_background) else Color.TRANSPARENT)
            holder.itemView.setOnClickListener { onClick(message) }
            holder.itemView.setOnLongClickListener {
                if (message.msgType != 5) onLongClick(message)
                message.msgType != 5
            }
        }

        /** A file or image transfer's state as its handler last reported it, with the progress while it goes; null for other rows. */
        private fun transferState(message: MessageListItemData, context: Context): String? {
            if (message.msgType !in MessageListItemData.MESSAGE_TYPE_INCOMING_FILE_TRANSFER..MessageListItemData.MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER) return null
            return when (message.status and 0xFF) {
                FileTransferApi.STATE_OFFERED -> context.getString(R.string.tFileTransferOffered)
                FileTransferApi.STATE_ACCEPTED -> context.getString(R.string.tFileTransferProgress, message.fileTransferProgress)
                FileTransferApi.STATE_REJECTED -> context.getString(R.string.tFileTransferRejected)
                FileTransferApi.STATE_FAILED -> context.getString(R.string.tFileTransferFailed)
                FileTransferApi.STATE_DONE -> context.getString(R.string.tFileTransferDone)
                else -> null
            }
        }
    }
}
