package com.lanvino.voip.ui.main.im

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.graphics.Color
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
 * accepts it, on a rejected outgoing one sends it again.
 */
@Menu(R.menu.conv_menu)
@Layout(R.layout.conv_screen)
class ConvScreen : AbstractScreen<ConvPresenter>() {

    companion object {
        const val TAG = "ConvScreen"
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

    private val mAdapter = MessagesAdapter({ presenter.dataProvider.toggleSelection(it.id) }, ::fileClicked)
    private val disposables = CompositeDisposable()
    private var mCopyVisible = false
    private var mTypingSent = false

    override fun getPresenterClass(): Class<out ConvPresenter> = ConvPresenter::class.java

    override fun getTitle(): String? = presenter.getTitle()

    override fun onCreate(config: Bundle?) {
        super.onCreate(config)
        presenter.subscribe(this)
        mList.layoutManager = LinearLayoutManager(activity).apply { stackFromEnd = true }
        mList.adapter = mAdapter
        mList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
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
        // Subscribed before the conversation opens: the list stream starts with its first subscriber
        // and keeps only what comes after. It hands on the list it goes on changing: the adapter keeps
        // a copy taken on the stream's own thread.
        disposables += presenter.dataProvider.source
                .map { it.toList() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    mAdapter.messages = it
                    mAdapter.notifyDataSetChanged()
                    if (it.isNotEmpty()) mList.scrollToPosition(it.size - 1)
                }, ConvScreenOnStartErrorConsumer)
        if (config != null) presenter.initConversation(config)
    }

    override fun onDestroy(isFinishing: Boolean) {
        disposables.clear()
        presenter.unsubscribe()
        super.onDestroy(isFinishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as ConvPresenter.Events) {
            ConvPresenter.Events.GO_UP -> mCoordinator.flow().goUp()
            ConvPresenter.Events.CONVERSATION_UPDATED, ConvPresenter.Events.TITLE_UPDATED,
            ConvPresenter.Events.UPDATE_ACTION_BAR -> updateTitle()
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
            else -> return super.onMenuItemClick(menuItem)
        }
        return true
    }

    /** Copy and delete show only while messages are selected (copy also needs text in them that may be copied). */
    override fun updateMenuItems(menu: AndroidMenu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        val selected = presenter.dataProvider.selectedMessagesCount > 0
        menu.findItem(R.id.conv_mi_copy)?.isVisible = selected && mCopyVisible
        menu.findItem(R.id.conv_mi_delete)?.isVisible = selected
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? =
            if (whichScreen === EScreenList.XMPP_NUMBER_CHOOSER)
                ScreenHolderDialog.builder(activity).screen(EScreenList.XMPP_NUMBER_CHOOSER).bundle(data).build()
            else super.createDialogForResult(whichScreen, data)

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        if (sender === EScreenList.XMPP_NUMBER_CHOOSER)
            presenter.callXmppNumber(message.getString(ChooseNumberOfXmppBuddyScreen.RESULT_SELECTED_NUMBER))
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

    /** An offered incoming file is accepted (once writing is permitted), a rejected outgoing one retried. */
    private fun fileClicked(message: MessageListItemData) {
        val state = message.status and 0xFF
        when (message.msgType) {
            MessageListItemData.MESSAGE_TYPE_INCOMING_FILE_TRANSFER, MessageListItemData.MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER ->
                if (state == FileTransferApi.STATE_OFFERED) presenter.acceptIncomingFileClicked(message)
            MessageListItemData.MESSAGE_TYPE_OUTGOING_FILE_TRANSFER, MessageListItemData.MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER ->
                if (state == FileTransferApi.STATE_REJECTED) presenter.dataProvider.retry(message)
        }
    }

    /**
     * One row per message: incoming ones on the left, sent ones on the right, selected ones marked.
     * A long click on a message (not on a date divider) goes to onLongClick, a click to onClick.
     */
    private class MessagesAdapter(val onLongClick: (MessageListItemData) -> Unit, val onClick: (MessageListItemData) -> Unit)
        : RecyclerView.Adapter<MessagesAdapter.Holder>() {
        var messages: List<MessageListItemData> = emptyList()

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val text: TextView = view.findViewById<TextView>(R.id.conv_message_text)!!
            val time: TextView = view.findViewById<TextView>(R.id.conv_message_time)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                Holder(LayoutInflater.from(parent.context).inflate(R.layout.conv_message_item, parent, false))

        override fun getItemCount() = messages.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val message = messages[position]
            holder.text.text = message.message
            holder.time.text = message.timeString
            (holder.itemView as android.widget.LinearLayout).gravity = if (message.isOutgoing()) Gravity.END else Gravity.START
            holder.itemView.setBackgroundColor(if (message.selected)
                ContextCompat.getColor(holder.itemView.context, R.color.message_selected_background) else Color.TRANSPARENT)
            holder.itemView.setOnClickListener { onClick(message) }
            holder.itemView.setOnLongClickListener {
                if (message.msgType != 5) onLongClick(message)
                message.msgType != 5
            }
        }
    }
}
