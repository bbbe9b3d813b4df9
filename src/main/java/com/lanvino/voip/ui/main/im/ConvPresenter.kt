package com.lanvino.voip.ui.main.im

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.speech.RecognizerIntent
import android.support.annotation.MainThread
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.Observables
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.DraftInstantMessages
import com.lanvino.common.controller.im.IChatApi
import com.lanvino.common.controller.im.IChatApiObserver
import com.lanvino.common.controller.im.IImData
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImDataObserverAdapter
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.chatroom.ChatRoomErrorType
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.isTransferValidForForwarding
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.activities.StartActivityForResultRequestCode
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.RoundedBackgroundSpan
import com.lanvino.common.uireusable.datatypes.ExtendedConversationData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfXmppBuddyPresenter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet

/**
 * The presenter implements the account, network, settings and data-provider callback interfaces
 * itself, so it registers itself as the observer in onCreate and as the provider's event sink at
 * construction. It is open: presenceIcon, subtitleText, canCall, callSipNumber and
 * handleBuddyPresenceChanged can be overridden.
 */
open class ConvPresenter : AbstractPresenter(), IAccountsCtrlObserver, INetworkObserver, ISettingsObserver, IDataProviderEvents {

    /**
     * Payloads differ by event: USER_TYPING carries a Boolean, SHOW_TOAST carries either a ready
     * String or a string resource id, the navigation events carry a Bundle, and
     * SHOW_XMPP_NUMBER_CHOOSER carries the XmppBuddy. The view must handle both SHOW_TOAST forms.
     */
    enum class Events : IPresenterEventTypeEnum {
        GO_UP, PUBLISH_ACTIVE_CONVERSATION, DESELECT_ALL_CONVERSATIONS, USER_TYPING, CONVERSATION_UPDATED, SET_INPUT_TEXT, TITLE_UPDATED, GO_TO_CONTACT_EDIT_SCREEN, GO_TO_ADD_XMPP_BUDDY_SCREEN, SHOW_XMPP_NUMBER_CHOOSER, ON_IM_ERROR, SHOW_TOAST, FORWARD_MESSAGES, START_CONVERSATION, CHAT_STATE_CHANGED, UPDATE_ACTION_BAR, MESSAGES_FETCHED, CANCELED_LOADING, ADD_MESSAGE_WORD, CLEAR_SELECTION, UPDATE_PARTICIPANTS_BAR, SEND_TO_CLIPBOARD, GO_TO_CHAT_ROOM, INVALIDATE_MENU
    }
    private val TAG = "ConvPresenter"

    companion object {
        /**
         * When present in the launch bundle, this text is appended to any stored draft in
         * initConversation, with a space between them, before SET_INPUT_TEXT is fired.
         */
        const val KEY_TEXT_FOR_TEXT_EDIT = "KEY_TEXT_FOR_TEXT_EDIT"
        /**
         * publishActiveConversation puts either "DESELECT_ALL_CONVERSATIONS" or
         * "SELECT_ACTIVE_CONVERSATION" under this key.
         */
        val KEY_CHAT_ACTION = "ACTION"
        val ACTION_FORWARD = "FORWARD"
        val KEY_CHAT_MESSAGE = "MESSAGE"
    }

    /**
     * Like drafts and imListAdapterMentionsHelper below, this getter reads BriaGraph on every
     * access rather than caching the value.
     */
    val buddyCtrl: IBuddyCtrlEvents
        get() = BriaGraph.buddyCtrl

    val imListAdapterMentionsHelper: ImListAdapterMentionsHelper
        get() = BriaGraph.imListAdapterMentionsHelper

    private val drafts: DraftInstantMessages
        get() = BriaGraph.draftInstantMessages

    /**
     * The provider is built at construction with this presenter as its IDataProviderEvents, so
     * onListLoaded arrives here. It shows no messages until setImConversationData binds it to a
     * conversation id, which happens in initConversation or onConversationAdded.
     */
    val dataProvider: InstantMessageDataProvider = InstantMessageDataProvider(context, this, BriaGraph.imCtrl.imExecutorService)
    /**
     * This is the single state object most methods read. The prepare* methods and the ImData
     * callbacks assign its conversation or chat room, and cleanAndGoUp nulls the conversation.
     */
    internal val conversationData: ExtendedConversationData = ExtendedConversationData(context)
    var contact: Contact? = null
    /**
     * This may be null, so attach and detach go through safe calls.
     */
    val mNetworkModule: NetworkModule? = BriaGraph.networkModule

    /**
     * onSettingsChanged fires only for these two settings, and they are the only ones it checks.
     */
    private val observedSettings = EnumSet.of<ESetting>(ESetting.ImPresence, ESetting.Sms)

    /**
     * Holds files from the FILES_TO_SEND bundle key when the conversation does not exist yet.
     * onConversationAdded sends them once the matching conversation appears and then resets this
     * to an empty array, so each file is sent once.
     */
    private var filesToSend = arrayOf<String>()
    /**
     * Evaluated once at construction. It is false when Utils.Build.isGoodDynamicsBuild is true or
     * a data leakage policy is enforced, and then the copy action stays hidden for the life of the
     * presenter.
     */
    val mdmAllowsCopying: Boolean = !Utils.Build.isGoodDynamicsBuild(context) && !MdmUtils.isDataLeakagePolicyEnforced()

    /**
     * startWith(0) gives an initial value before any selection change. The map reads the selected
     * text on the io scheduler. replay(1).autoConnect(0) connects at construction and hands the
     * latest visibility to subscribers that arrive late. The value is true only when the selected
     * text is non-blank and MDM allows copying.
     */
    val copySelectedVisibleObservable: Observable<Boolean> =
        dataProvider.selectedMessageCountObservable.startWith(0).observeOn(Schedulers.io()).map { dataProvider.selectedMessagesAsString.text.isNotBlank() && mdmAllowsCopying }.replay(1).autoConnect(0)

    /**
     * Unlike copy, this ignores the MDM flag. It is true when the selected text is non-blank or
     * when at least one selected file transfer passes isTransferValidForForwarding.
     */
    val forwardSelectedVisibleObservable: Observable<Boolean> =
        dataProvider.selectedMessageCountObservable.startWith(0).observeOn(Schedulers.io()).map { dataProvider.selectedMessagesAsString.text.isNotBlank() || dataProvider.selectedFileTransferMessages.any { isTransferValidForForwarding(it) } }.replay(1).autoConnect(0)

    /**
     * Holds the subscriptions from onCreate, prepareChatRoomById, findContactByNumberAsync and
     * joinRoom. onDestroy calls clear(), which disposes them but leaves the container usable.
     */
    private var disposables = CompositeDisposable()

    /**
     * Asks chatApi on each read; nothing is cached.
     */
    val isTyping: Boolean
        get() = chatApi.isTyping(conversationData.imConversationData)

    /**
     * chatApi and imData are resolved through mControllers on every access.
     */
    private val chatApi: IChatApi
        get() = mControllers.im.chatApi

    private val imData: IImData
        get() = mControllers.im.imData

    /**
     * Registered through the static ImData.attachObserver in onCreate and removed in onDestroy. It
     * receives events for every conversation, so each handler first checks that the event belongs
     * to this screen.
     */
    private val mImDataObserverAdapter = object : ImDataObserverAdapter() {
        // Handles a conversation that did not yet exist when the screen opened, such as one
        // prepared from participants. A match is adopted, the provider is rebound, buffered files
        // are flushed, and the view is refreshed.
        override fun onConversationAdded(conversation: ImConversationData) {
            Log.d(TAG, "onConversationAdded")
            // 14: collaboration conversation
            if (conversation.type == 14 && TextUtils.equals(conversationData.roomId, conversation.remoteKey) ||
                isGroupChat() && conversationData.participantSet.serializedParticipantKeys == conversation.remoteKey ||
                conversationData.participantSet.serializedParticipantKeys == conversation.participants) {
                Log.d(TAG, "Conversation matched")
                conversationData.conversation = conversation
                // The !! assumes an added conversation always carries an id; a null id throws
                // here.
                dataProvider.setImConversationData(conversation.id!!, isHardwiredSession, conversationData.isChatRoom, conversationData.accountId, conversationData)
                if (filesToSend.isNotEmpty()) {
                    // A copy of the buffered array is handed to sendFiles, and the field is reset
                    // to empty so a later match cannot send the same files again.
                    sendFiles(filesToSend.clone())
                    filesToSend = arrayOf<String>()
                }
                firePresenterEvent(Events.CONVERSATION_UPDATED)
                publishActiveConversation()
            } else {
                Log.d(TAG, "Conversation not matched. conversationData.participantSet.serializedParticipantKeys : " + conversationData.participantSet.serializedParticipantKeys + " conversation.participants" + conversation.participants)
            }
        }

        // Only the removal of this screen's conversation closes it; a null id never matches.
        override fun onConversationRemoved(conversation: ImConversationData) {
            super.onConversationRemoved(conversation)
            val id = conversationData.id
            val conversationId = conversation.id
            if (conversationId != null && id == conversationId) {
                cleanAndGoUp()
            }
        }

        // Typing events are ignored until the conversation exists, and they are matched by id.
        override fun onComposingEvent(conversationId: Long?, isComposing: Boolean) {
            if (conversationData.isCreated) {
                val id = conversationData.id
                if (conversationId != null && conversationId == id) {
                    firePresenterEvent(Events.USER_TYPING, isComposing)
                }
            }
        }

        // An owner change closes the screen whatever conversation is shown.
        override fun onOwnerIsChanged() {
            cleanAndGoUp()
        }

        override fun onMessagesFetched() {
            firePresenterEvent(Events.MESSAGES_FETCHED)
        }

        // The conversation is re-read from imData. If it is gone, the screen closes; otherwise the
        // new object replaces the old one.
        override fun onConversationUpdated(conversationId: Long?) {
            val id = conversationData.id
            if (conversationId != null && id == conversationId) {
                val conversation = imData.getConversationById(conversationId)
                if (conversation == null) {
                    cleanAndGoUp()
                } else {
                    // Despite their names, the first two flags are true when participants and
                    // remote key are equal, and the third is true when modTime differs.
                    // wasUpdateByCtrl therefore means that only the modification time moved: for
                    // example, same keys "a,b", same remote key, modTime 10 becoming 12. That case
                    // refreshes the data silently, with no CONVERSATION_UPDATED event.
                    val isParticipantsChanged = conversationData.participantSet.serializedParticipantKeys == conversation.participants
                    val isUuidChanged = conversationData.remoteKey == conversation.remoteKey
                    val isModTimeChanged = conversationData.modTime != conversation.modTime
                    val wasUpdateByCtrl = isParticipantsChanged && isUuidChanged && isModTimeChanged
                    conversationData.conversation = conversation
                    if (!wasUpdateByCtrl) {
                        Log.d(TAG, "OnConversationUpdated:")
                        firePresenterEvent(ConvPresenter.Events.CONVERSATION_UPDATED)
                    }

                }
                // This runs in both branches, including after cleanAndGoUp, so the conversation
                // list selection is always re-published.
                publishActiveConversation()
            }
        }
    }

    /**
     * Attached in onSubscribe and detached in onUnsubscribe, so these events reach the presenter
     * only while a view is subscribed.
     */
    private val mChatApiObserver = object : IChatApiObserver {

        override fun onComposing(conversationId: Long, isComposing: Boolean) {
            if (conversationData.isCreated && conversationId == conversationData.id) {
                firePresenterEvent(Events.USER_TYPING, isComposing)
            }
        }

        // Room status changes matter only for created group chats whose remoteKey matches; the
        // view re-reads the chat state on CHAT_STATE_CHANGED.
        override fun onRoomStatusChange(remoteKey: String?, isActive: Boolean) {
            if (conversationData.isCreated && conversationData.isGroupChat && conversationData.remoteKey == remoteKey) {
                Log.d(TAG, "onRoomStatusChange: IS_ACTIVE $isActive")
                firePresenterEvent(Events.CHAT_STATE_CHANGED)
            }
        }

        // The toast text joins the localized prefix, the code and the message. For example, code
        // 503 with message "Unavailable" gives "<prefix>: 503 - Unavailable".
        override fun onMessageDeliveryFailed(errorCode: Int, errorMessage: String, conversationId: Long) {
            if (conversationData.id == conversationId) {
                firePresenterEvent(Events.SHOW_TOAST, "${getString(R.string.tMessageDeliveryFailed)}: $errorCode - $errorMessage")
            }
        }
    }

    /**
     * Weakly attached in onCreate. Any buddy list change refreshes the participants bar for group
     * chats and the action bar for everything else.
     */
    private val mBuddyCtrlObserver = object : IBuddyCtrlObserver {

        override fun onBuddyPresenceChanged(buddy: Buddy) {
            handleBuddyPresenceChanged(buddy)
        }

        override fun onBuddyListUpdated() {
            firePresenterEvent(if (isGroupChat()) Events.UPDATE_PARTICIPANTS_BAR else Events.UPDATE_ACTION_BAR)
        }
    }

    /**
     * The work runs on ThreadExecutors.scheduleLightWork, so the blocking calls in the prepare
     * paths stay off the main thread. Bundle keys are tested in a fixed order and the first one
     * present wins. For example, a bundle holding both CONVERSATION_ID and BUDDY_IDS opens the
     * existing conversation by id and ignores the buddy ids.
     */
    @SuppressLint("CheckResult")
    fun initConversation(bundle: Bundle) {
        ThreadExecutors.scheduleLightWork { ->
            var isCreated = false
            if (isValidBundle(bundle)) {
                when {
                    bundle.containsKey("CHAT_JID") -> isCreated = prepareCollabChat(bundle)
                    bundle.containsKey("CONVERSATION_ID") -> isCreated = prepareConversationById(bundle)
                    bundle.containsKey("CHAT_ROOM") -> isCreated = prepareChatRoomById(bundle)
                    bundle.containsKey("BUDDY_IDS") || bundle.containsKey("RAW_SMS_NUMBERS") || bundle.containsKey("SMS_NUMBERS") -> isCreated = prepareConversationByParticipants(bundle)
                }
                // A valid bundle whose prepare step fails closes the screen. An invalid bundle
                // only logs, and the screen stays open with nothing bound.
                if (!isCreated) cleanAndGoUp()
            }
            else {
                Log.d(TAG, "bundle: $bundle")
            }

            // After a successful prepare, the steps run in this order: SMS contact lookup, initial
            // typing state, publish, provider binding, CONVERSATION_UPDATED, draft restore, then
            // sending of any INPUT_TEXT and FILES_TO_SEND.
            if (isCreated) {
                if (conversationData.isSmsType) {
                    // For SMS, the phone number is taken from the first participant's buddy key
                    // and looked up in contacts, to give the title a display name.
                    val number = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversationData.participantSet.firstParticipantKey)
                    if (!TextUtils.isEmpty(number)) {
                        findContactByNumberAsync(number)
                    }
                }
                firePresenterEvent(Events.USER_TYPING, chatApi.isTyping(conversationData.imConversationData))
                Log.d(TAG, "Init Conversation")
                publishActiveConversation()
                // Here the provider is bound with isChatRoomProvider, which also covers
                // collaboration chats when rooms are enabled; onConversationAdded passes
                // conversationData.isChatRoom instead.
                dataProvider.setImConversationData(conversationData.id, isHardwiredSession, isChatRoomProvider , conversationData.accountId, conversationData)
                firePresenterEvent(Events.CONVERSATION_UPDATED)
                // Merging the draft with the bundle text: draft "hello" plus argument "world"
                // gives "hello world", and no draft plus "world" gives "world". A blank draft gets
                // no separating space because of the isNullOrBlank check.
                var lastUnsentMessage = drafts.retrieve(conversationData)
                if (bundle.containsKey(KEY_TEXT_FOR_TEXT_EDIT)) {
                    val textFromArgs = bundle.getString(KEY_TEXT_FOR_TEXT_EDIT, "")
                    if (!textFromArgs.isNullOrBlank()) {
                        if (lastUnsentMessage == null) {
                            lastUnsentMessage = SpannableStringBuilder()
                        }

                        if (!lastUnsentMessage.isNullOrBlank()) {
                            lastUnsentMessage!!.append(" ")
                        }
                        lastUnsentMessage.append(textFromArgs)
                    }

                }
                firePresenterEvent(Events.SET_INPUT_TEXT, lastUnsentMessage)
                // The forward flows put the text under INPUT_TEXT, and it is sent at once. The !!
                // throws if the key is present but holds null.
                if (bundle.containsKey("INPUT_TEXT")) {
                    val message = bundle.getString("INPUT_TEXT")
                    Log.d(TAG, "Trying to send message")
                    sendMessage(message!!)
                }

                // If the conversation already exists, the files go straight to chatApi.sendFiles
                // on this thread, without the failure toast that sendFiles shows. Otherwise they
                // wait in filesToSend for onConversationAdded.
                if (bundle.containsKey("FILES_TO_SEND")) {
                    if (conversationData.isCreated) {
                        val filesForSending = bundle.getStringArray("FILES_TO_SEND")
                        if (filesForSending!!.isNotEmpty()) {
                            chatApi.sendFiles(filesForSending, conversationData.id)
                        }
                    } else {
                        filesToSend = bundle.getStringArray("FILES_TO_SEND")!!
                    }
                }
            }
        }

    }

    /**
     * This is true for chat rooms, and for collaboration chats when the chat-room feature is
     * enabled. It decides how the data provider loads messages.
     */
    private val isChatRoomProvider: Boolean
        get() = isChatRoom() || (isRoomFeatureEnabled() && isCollab())

    /**
     * Loads the room by the id under CHAT_ROOM and keeps CONVERSATION_UPDATED flowing while its
     * state changes. The filter reads conversationData.remoteKey on each event, not once at
     * subscription. Returns false when the room is unknown, which makes initConversation close the
     * screen.
     */
    private fun prepareChatRoomById(args: Bundle): Boolean {
        val id = args.getLong("CHAT_ROOM")
        val chatRoom = imData.chatRoomRepo.getChatRoom(id)
        if (chatRoom != null) {
            conversationData.setChatRoom(chatRoom)
            disposables += chatApi.chatRoomApi.onChatRoomStateObservable
                    .filter { it.key == conversationData.remoteKey }
                    .subscribe(
                            {
                                Log.d(TAG, "Room ${it.key} state changed to ${it.state.name}")
                                firePresenterEvent(Events.CONVERSATION_UPDATED)
                            },
                            { Log.e(TAG, "prepareChatRoomById error ${it.message}") }
                    )
            return true
        }

        return false
    }

    /**
     * It accepts exactly the six keys the when in initConversation dispatches on, so a valid
     * bundle always reaches one prepare path.
     */
    private fun isValidBundle(bundle: Bundle?): Boolean {
        return bundle != null && (bundle.containsKey("BUDDY_IDS") || bundle.containsKey("CONVERSATION_ID") || bundle.containsKey("CHAT_ROOM") || bundle.containsKey("SMS_NUMBERS") || bundle.containsKey("CHAT_JID") || bundle.containsKey("RAW_SMS_NUMBERS"))
    }

    /**
     * Observers attached here are detached in onDestroy in the same set. The two room
     * subscriptions follow conversationData.chatRoom lazily, so they work even though
     * initConversation sets the room later on another thread.
     */
    @SuppressLint("WrongConstant")
    @MainThread
    override fun onCreate() {
        super.onCreate()
        Observables.get().buddy.attachWeakObserver(mBuddyCtrlObserver)
        Observables.get().accounts.attachWeakObserver(this)
        Controllers.get().settings.attachObserver(this, observedSettings)
        mNetworkModule?.attachWeakObserver(this)
        ImData.attachObserver(mImDataObserverAdapter)

        // Only updates for this screen's chatKey are applied. While no room is set, the filter
        // compares against null.
        disposables += imData.chatRoomRepo.onRoomUpdatedObservable
                .subscribe({
                    val rooms = it.filter { it.chatKey == conversationData.chatRoom?.chatKey }
                    rooms.forEach {
                        Log.d(TAG, "updated  $it")
                        conversationData.setChatRoom(it)
                        firePresenterEvent(Events.CONVERSATION_UPDATED)
                    }
                }, { it.printStackTrace() })


        // This is a second listener on room state, keyed by chatRoom.chatKey. It fires
        // CHAT_STATE_CHANGED, while the one from prepareChatRoomById fires CONVERSATION_UPDATED.
        disposables += chatApi.chatRoomApi.onChatRoomStateObservable
                .filter { it.key == conversationData.chatRoom?.chatKey }
                .subscribe(
                        {
                            Log.d(TAG, "room ${it.key} state changed ${it.state.name}")
                            firePresenterEvent(Events.CHAT_STATE_CHANGED)
                        },
                        { it.printStackTrace() }
                )
    }

    @MainThread
    override fun onSubscribe() {
        super.onSubscribe()
        chatApi.attachObserver(mChatApiObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        chatApi.detachObserver(mChatApiObserver)
    }

    /**
     * Observers are detached and the provider cleaned before super.onDestroy. Clearing the
     * disposables also ends the join and room subscriptions from joinRoom.
     */
    @MainThread
    override fun onDestroy() {
        Observables.get().buddy.detachObserver(mBuddyCtrlObserver)
        Observables.get().accounts.detachObserver(this)
        Controllers.get().settings.detachObserver(this)
        mNetworkModule?.detachObserver(this)
        ImData.detachObserver(mImDataObserverAdapter)
        dataProvider.clean()
        disposables.clear()
        super.onDestroy()
    }

    /**
     * Only one-to-one chats that are not collaborations show the conversation title; everything
     * else shows the generic group chat string.
     */
    fun getTitle(): String {
        return if (!conversationData.isGroupChat && !isCollab()) conversationData.conversationTitle else getString(R.string.tGroupChat)
    }

    fun isPresenceIconVisible(): Boolean {
        return !conversationData.isChatRoom && !conversationData.isCollab
    }

    /**
     * The branch order decides the icon: a chat room always gets the available group icon; a group
     * chat gets the available or disabled icon depending on chatApi.isActive; SMS gets the SMS
     * icon; otherwise the first participant's presence icon is used, with the unknown-presence
     * icon as the fallback.
     */
    open val presenceIcon: Drawable
        get() = when {
            conversationData.isChatRoom -> resources.getDrawable(R.drawable.icon_group_available)
            conversationData.isGroupChat -> if (chatApi.isActive(conversationData.id)) resources.getDrawable(R.drawable.icon_group_available) else resources.getDrawable(R.drawable.icon_group_disabled)
            conversationData.isSmsType -> resources.getDrawable(R.drawable.im_sms_icon)
            conversationData.participantSet.isNotEmpty() && conversationData.getFirstParticipant() != null -> conversationData.getFirstParticipant()!!.getPresenceIcon(context)
            else -> resources.getDrawable(R.drawable.ic_presence_unknown)
        }

    /**
     * Chat rooms show their topic, or an empty string without one. Other conversations show the
     * first participant's presence note, or an empty string when there is no participant.
     */
    open val subtitleText: String
        get() {
            if (conversationData.isChatRoom) {
                val topic = conversationData.chatRoom?.topic
                return topic ?: ""
            }
            return if (conversationData.getFirstParticipant() != null) conversationData.getFirstParticipant()!!.getPresence().getPresenceNote(context) else ""
        }


    /**
     * Trimming with it <= ' ' strips spaces and control characters, so "  hi\n" becomes "hi" and
     * "\t " is rejected with false. There are three routes: a conversation not yet created sends
     * by participant set, type and remote key; a created non-room conversation, when it is not a
     * collaboration or rooms are disabled, sends on the conversation; otherwise the text goes to
     * the chat room. The result of chatApi is not checked, so true means only that the message was
     * dispatched.
     */
    fun sendMessage(message: String): Boolean {
        Log.d(TAG, "Sending message...")
        val trimmedString = message.trim { it <= ' ' }
        if (!TextUtils.isEmpty(trimmedString)) {
            var text = trimmedString
            if (Controllers.get().settings.getBool(ESetting.FeatureInsertUnicodeEmoticons)) {
                // Emoticons are injected into the trimmed message.
                text = EmoticonUtils.injectEmoticons(trimmedString)
            }
            if (!conversationData.isCreated) {
                chatApi.sendMessage(conversationData.participantSet, text, getConversationType(), getRemoteKey())
            } else {
                if (!isChatRoom() && (!isCollab() || !chatApi.chatRoomsEnabled())) {
                    chatApi.sendMessage(conversationData.imConversationData, text)
                    return true
                }
                chatApi.sendMessage(conversationData.chatRoom, text)
            }

            return true
        } else {
            Log.w(TAG, "Blank message.")
            return false
        }
    }

    fun getConversationType(): Int {
        return conversationData.type
    }

    fun isSMS(): Boolean {
        return conversationData.isSmsType
    }

    fun getRemoteKey(): String {
        return conversationData.remoteKey
    }

    fun isImType(): Boolean {
        return conversationData.isImType
    }

    /**
     * Returns a new list, so callers can change it without touching the participant set.
     */
    fun getPhoneList(): ArrayList<String> {
        return ArrayList(conversationData.participantSet.setOfBuddyKeys)
    }

    /**
     * When the provider is empty and not loading, the conversation list is told to deselect
     * everything. Otherwise the id and a SESSION_TYPE filter (SMS, CHAT_ROOM or IM) are published.
     * A conversation that is not created publishes an empty bundle. onListLoaded calls this again
     * once messages arrive, which switches from deselect to select.
     */
    private fun publishActiveConversation() {
        if (dataProvider.isEmpty() && !dataProvider.loading.get()) {
            val publishConversation = Bundle()
            publishConversation.putString(ConvPresenter.KEY_CHAT_ACTION, "DESELECT_ALL_CONVERSATIONS")
            firePresenterEvent(ConvPresenter.Events.DESELECT_ALL_CONVERSATIONS, publishConversation)
        } else {
            val publishConversation = Bundle()
            if (conversationData.isCreated) {
                publishConversation.putLong("CONVERSATION_ID", conversationData.id)
                publishConversation.putString(ConvPresenter.KEY_CHAT_ACTION, "SELECT_ACTIVE_CONVERSATION")
                val sessionType: ConversationListDataProvider.FilterType
                sessionType = if (conversationData.isSmsType) {
                    ConversationListDataProvider.FilterType.SMS
                } else if (conversationData.isChatRoom) {
                    ConversationListDataProvider.FilterType.CHAT_ROOM
                } else {
                    ConversationListDataProvider.FilterType.IM
                }
                publishConversation.putSerializable("SESSION_TYPE", sessionType)
            }
            firePresenterEvent(ConvPresenter.Events.PUBLISH_ACTIVE_CONVERSATION, publishConversation)
        }

    }

    /**
     * The contact is looked up on io and the result handled on the main thread. A found contact
     * with a display name updates the title. INVALIDATE_MENU fires in every case, because
     * canSaveContact depends on whether contact is null.
     */
    private fun findContactByNumberAsync(number: String) {
        val disposable = BriaGraph.contactsApi.getContact().byNumber(number).withAllData().asSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Optional<Contact>> { contactOptional ->
                    contact = if (contactOptional.hasValue) contactOptional.value else null
                    if (contact != null) {
                        val displayName = contact!!.displayName
                        if (displayName != null) {
                            conversationData.setConversationText(displayName)
                            firePresenterEvent(ConvPresenter.Events.TITLE_UPDATED, displayName, 100)
                        }
                    }
                    firePresenterEvent(Events.INVALIDATE_MENU)
                }, Consumer<Throwable> { e -> CrashInDebug.with(TAG, e) })
        disposable.addTo(disposables)
    }

    fun isGroupChat(): Boolean {
        return conversationData.isGroupChat
    }

    /**
     * Joins using the first active XMPP account. blockingGet waits for the join on the calling
     * worker thread. roomId is set before the checks so that onConversationAdded can match the
     * collaboration conversation by it. An id of -1 only logs and still returns true. With rooms
     * enabled the room is loaded; otherwise the plain conversation is loaded.
     */
    private fun prepareCollabChat(args: Bundle): Boolean {
        val collabToJoin = args.getString("CHAT_JID")
        val collabUsername = args.getString("CHAT_USERNAME")
        val collabPwd = args.getString("CHAT_PASSWORD")
        val xmppAccounts = mControllers.accounts.getAccounts(AccountsFilter.ACTIVE_XMPP)
        if (xmppAccounts.isNotEmpty()) {
            val conversationId = chatApi.initCollabChat(collabToJoin, collabUsername, collabPwd, xmppAccounts[0]).blockingGet()
            conversationData.roomId = collabToJoin
            if (conversationId == -1L) {
                if (!ClientConfig.get().isDebugMode) Log.e(TAG, "initializeConversation: Conversation already started!")
            } else if (chatApi.chatRoomsEnabled()) {
                imData.chatRoomRepo.getChatRoom(conversationId)?.let { conversationData.setChatRoom(it) }
            } else {
                conversationData.conversation = imData.getConversationById(conversationId)
            }
            return true
        }
        return false
    }

    /**
     * getLong returns 0 when the key is absent; an id with no stored conversation returns false.
     */
    private fun prepareConversationById(bundle: Bundle): Boolean {
        val conversationId = bundle.getLong("CONVERSATION_ID")
        val conversation = imData.getConversationById(conversationId)
        if (conversation != null) {
            conversationData.conversation = conversation
            return true
        }
        return false

    }

    /**
     * Returns 0 for "can send", including when the conversation is not created yet. Otherwise it
     * returns a string resource id for the first failing check, in order: no enabled account,
     * unregistered IM, unregistered SMS, IM presence off for a non-XMPP account, SMS off, room
     * service not ready, room left or offline, room not active.
     */
    fun canSendMessages(): Int {
        if (!conversationData.isCreated) {
            return 0
        }
        var errorId = 0
        val account = conversationData.account
        if (account == null || !account.isEnabled) {
            errorId = R.string.tNoAccountActive
        } else if (account.state !== ERegistrationState.Registered && conversationData.isImType) {
            errorId = R.string.tNoBuddiesToastAccountsIM
        } else if (account.state !== ERegistrationState.Registered && conversationData.isSmsType) {
            errorId = getSMSIMPresenceErrorMsg()
        } else if (conversationData.isImType && account.getType() !== EAccountType.Xmpp &&
                !account.getBool(EAccountSetting.IsIMPresence)) {
            errorId = R.string.tIMAndPresenceDisabledForThisAccount
        } else if (conversationData.isSmsType && !account.getBool(EAccountSetting.IsSMS)) {
            errorId = R.string.tSmsDisabledForThisAccount
        } else if (conversationData.isChatRoom && !chatApi.isServiceAvailable(ImpsUtils.getUserAtDomainForAccount(account))) {
            errorId = R.string.tChatRoomServiceNotReady
        } else if (conversationData.isChatRoom && conversationData.isLeft ||
                   conversationData.isChatRoom && conversationData.chatRoom?.isOffline ?: true) {
            errorId = R.string.tUserLeftChatRoom
        } else if (conversationData.isChatRoom && !chatApi.chatRoomApi.isChatRoomActive(conversationData.remoteKey)) {
            errorId = R.string.tWaitingStatus
        }
        return errorId
    }

    /**
     * CONVERSATION_TYPE defaults to 1. Types 1, 11 and 2 need BUDDY_IDS; the !! throws without
     * them. An empty participant set skips initImConversation but still returns true. A type
     * outside the when creates nothing and also returns true.
     */
    private fun prepareConversationByParticipants(bundle: Bundle): Boolean {
        Log.d(TAG, "Conversation type: " + bundle.getInt("CONVERSATION_TYPE"))
        var type = bundle.getInt("CONVERSATION_TYPE", 1)
        Log.d(TAG, "Conversation type: $type")
        when (type) {
            // IM contact, IM group, SIP contact
            1, 11, 2 -> {
                val buddies = bundle.getStringArrayList("BUDDY_IDS")
                conversationData.createConversation(buddies!!, type)
                if (!conversationData.participantSet.isEmpty()) {
                    if (!chatApi.initImConversation(conversationData.participantSet)) {
                        Log.e(TAG, "Unable to init conversation")
                        return false
                    }
                }
            }
            // SMS
            3 -> {
                // The account is found by the nickname under KEY_ACCOUNT and may be null.
                // RAW_SMS_NUMBERS is preferred over SMS_NUMBERS, and only the first entry of
                // either list is used.
                val accName = bundle.getString("KEY_ACCOUNT")
                var address = ""
                val acc = mControllers.accounts.getAccountByNickname(accName)
                if (bundle.containsKey("RAW_SMS_NUMBERS")) {
                    val phoneNumberList = bundle.getParcelableArrayList<PhoneNumber>("RAW_SMS_NUMBERS")
                    if (phoneNumberList == null || phoneNumberList.isEmpty()) {
                        CrashInDebug.with(TAG, "phoneNumberList is $phoneNumberList")
                        return false
                    } else {
                        address = ImpsUtils.getSanitizedSMSNumber(phoneNumberList[0], acc)
                    }
                } else if (bundle.containsKey("SMS_NUMBERS")) {

                    val smsNumbers = bundle.getStringArrayList("SMS_NUMBERS")
                    if (smsNumbers == null || smsNumbers.isEmpty()) {
                        CrashInDebug.with(TAG, "smsNumbers is $smsNumbers")
                        return false
                    } else {
                        address = smsNumbers[0]
                    }

                }

                if (TextUtils.isEmpty(address)) {
                    return false
                }

                // A bare number gets the account's Domain setting appended, so number N with
                // domain D becomes N@D before it is built into a SIP buddy key.
                if (!address.contains("@")) {
                    address = String.format("%s@%s", address, if (acc != null && acc.data != null) acc.data.getSettingValue(EAccountSetting.Domain) else null)
                }

                val buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, if (acc != null) ImpsUtils.getUserAtDomainForAccount(acc) else null, address)
                conversationData.createConversation(buddyKey, type)
                chatApi.initSMSConversation(conversationData.participantSet)
            }
            // SMS API contact
            4 -> {
                val smsAccount = bundle.getString("KEY_ACCOUNT")
                var smsNumber = ""
                val account = mControllers.accounts.getAccountByNickname(smsAccount)
                if (bundle.containsKey("RAW_SMS_NUMBERS")) {
                    // Unlike type 3, an empty RAW_SMS_NUMBERS list does not return here; it leaves
                    // smsNumber empty, and the emptiness check below returns false.
                    val smsPhoneNumbers = bundle.getParcelableArrayList<PhoneNumber>("RAW_SMS_NUMBERS")
                    if (smsPhoneNumbers != null && !smsPhoneNumbers.isEmpty()) {
                        smsNumber = ImpsUtils.getSanitizedSMSNumber(smsPhoneNumbers[0], account)
                    }
                } else if (bundle.containsKey("SMS_NUMBERS")) {

                    val smsNumbers = bundle.getStringArrayList("SMS_NUMBERS")
                    if (smsNumbers == null || smsNumbers.isEmpty()) {
                        CrashInDebug.with(TAG, "smsNumbers is $smsNumbers")
                        return false
                    } else {
                        smsNumber = smsNumbers[0].toString()
                    }

                }

                if (TextUtils.isEmpty(smsNumber)) {
                    return false
                }
                // A bare number gets the account's domain, as remote sync keys the replies.
                if (!smsNumber.contains("@") && account != null) smsNumber += "@" + ImpsUtils.removePortFromDomain(account.getStr(EAccountSetting.Domain))

                val buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.SmsApi, if (account != null) ImpsUtils.getUserAtDomainForAccount(account) else null, smsNumber)
                conversationData.createConversation(buddyKey, type)
                chatApi.initSMSConversation(conversationData.participantSet)
            }
        }
        return true
    }

    val isHardwiredSession: Boolean
        get() {
            if (mControllers.settings.getBool(ESetting.FeatureX)) {
                val account = conversationData.account
                if (account != null) {
                    val hardwired = account.data.accountSettings[EAccountSetting.Hardwired]
                }
            }
            return false
        }

    /**
     * The draft is kept per conversation in DraftInstantMessages. Assigning null, as
     * handleDeleteConversation does, stores null for this conversation.
     */
    var lastUnsentMessage: Editable?
        get() = drafts.retrieve(conversationData)
        set(lastUnsentMessage: Editable?) = drafts.store(conversationData, lastUnsentMessage)

    /**
     * For example, length 42 gives "42 / 160".
     */
    fun getSMSCounterValue(length: Int): String {
        return "$length / 160"
    }

    /**
     * Nothing is sent before the conversation exists, since there is no id to address.
     */
    fun sendTypingNotification(typing: Boolean) {
        if (conversationData.isCreated) {
            chatApi.setComposingMessage(conversationData.id, typing)
        }
    }

    /**
     * Returns false when the key is absent, so the default 0 from getLong is never compared.
     */
    fun isSameId(bundle: Bundle): Boolean {
        return bundle.containsKey("CONVERSATION_ID") && bundle.getLong("CONVERSATION_ID") == conversationData.id
    }

    fun showCounterVisibility(): Boolean {
        return conversationData.isCreated &&
               conversationData.isSmsType &&
               mControllers.settings.getBool(ESetting.FeatureLimitSMSCompositionLength)
    }

    /**
     * && binds tighter than ||, so the result needs a created conversation, a registered account
     * and a type other than 2, plus one of two cases: a 1:1 IM whose first participant can do
     * group chat, or an active type-11 group with fewer than 10 participants. Both cases need chat
     * rooms to be disabled. For example, an active group of 9 passes and a group of 10 fails.
     */
    fun canAddMoreParticipants(): Boolean {
        val account = conversationData.account
        val chatType = conversationData.type

        // 2: SIP contact, 1: IM contact, 11: IM group (at most 10 participants)
        return conversationData.isCreated &&
                account != null &&
                account.getState() === ERegistrationState.Registered &&
                chatType != 2 &&
                (chatType == 1 &&
                chatApi.isGroupChatCapable(conversationData.participantSet.firstParticipantKey) &&
                !isRoomFeatureEnabled() ||
                chatType == 11 &&
                conversationData.participantSet.size < 10 &&
                !isRoomFeatureEnabled() &&
                chatApi.isActive(conversationData.id))
    }

    /**
     * Calls need an active SIP account and a created 1:1 conversation that is not a group,
     * collaboration or room. An XMPP buddy also needs a vCard with a softphone or at least one
     * phone number. The cast assumes the first participant of an XMPP conversation is an
     * XmppBuddy.
     */
    open fun canCall(): Boolean {
        val accounts = mControllers.accounts.getAccounts(AccountsFilter.ACTIVE_SIP)
        if (!conversationData.isCreated || accounts.isEmpty() ||
                conversationData.isGroupChat || conversationData.isCollab
                || conversationData.isChatRoom) {
            return false
        }
        if (conversationData.isXMPPType) {
            val participant = conversationData.getFirstParticipant() ?: return false
            val buddy = participant as XmppBuddy
            val vCard = buddy.vCard ?: return false
            return !TextUtils.isEmpty(buddy.vCard.softphone) || vCard.phoneList != null && !vCard.phoneList.isEmpty()
        }
        return true
    }

    fun collabEnabled(): Boolean {
        return mControllers.collaboration.isCollabAvailable()
    }

    /**
     * The else branch returns false from the function when the conversation is not created.
     * Otherwise canned replies need an enabled, registered account and one of three things: an IM
     * conversation on XMPP or with IM presence, an active room test, or SMS with SMS enabled.
     * Collaboration chats are always excluded.
     */
    fun cannedEnabled(): Boolean {
        val account: Account? = if (conversationData.isCreated) conversationData.account else return false
        return (account != null && account.isEnabled()
                && account.getState() === ERegistrationState.Registered && ((conversationData.isImType
                && (account.getType() === EAccountType.Xmpp || account.getBool(EAccountSetting.IsIMPresence)))
                || isChatRoomActive || conversationData.isSmsType && account.getBool(EAccountSetting.IsSMS))
                && !conversationData.isCollab)
    }

    /**
     * This is true for every created conversation that is not a chat room; only rooms ask
     * chatRoomApi whether they are active.
     */
    private val isChatRoomActive: Boolean
        get() = conversationData.isCreated && (!conversationData.isChatRoom ||
                mControllers.im.chatApi.chatRoomApi.isChatRoomActive(conversationData.remoteKey))

    fun isDeleteMenuItemVisible(): Boolean {
        return !conversationData.isChatRoom
    }

    /**
     * Only the owner of an active room sees delete; a missing room object counts as not owner.
     */
    fun isDeleteChatRoomMenuItemVisible(): Boolean {
        return isChatRoomActive && (conversationData.chatRoom?.isUserOwner ?: false)
    }

    /**
     * Leave shows for an active room the user does not own, or for a chat room reported offline.
     * In the first test a missing room object counts as owner, so that test fails.
     */
    fun isLeaveRoomMenuItemVisible(): Boolean {
        if (isChatRoomActive && !(conversationData.chatRoom?.isUserOwner ?: true)) return true
        if (isChatRoom() && (conversationData.chatRoom?.isOffline ?: false)) return true
        return false
    }

    /**
     * Offered only for a 1:1 IM or SIP chat whose participant has no stored buddy
     * (getFirstParticipant is null) and whose account is registered and either has IM presence or
     * is XMPP.
     */
    fun canSaveBuddy(): Boolean {
        return !conversationData.isGroupChat &&
                !conversationData.isChatRoom && !conversationData.isCollab &&
                conversationData.getFirstParticipant() === null && !conversationData.isSmsType &&
                conversationData.account?.state === ERegistrationState.Registered &&
                (conversationData.account?.getBool(EAccountSetting.IsIMPresence) ?: false ||
                        conversationData.account?.getType() === EAccountType.Xmpp)
    }

    /**
     * XMPP buddies cannot be added while own presence is offline. A SIP participant opens the
     * contact editor in add mode with a softphone number, and an XMPP participant opens the
     * add-buddy screen. Other participant types do nothing.
     */
    fun handleSaveBuddy() {
        val ownPresence = mControllers.presence.presence
        if (ownPresence != null && ownPresence.isStatusOffline && conversationData.account?.getType() === EAccountType.Xmpp) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline))
        } else {
            if (conversationData.participantSet.isEmpty()) {
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tAddXMPPBuddyFailure))

            } else {
                val destinationRaw = Bundle()
                val destination = conversationData.participantSet.getList().get(0)
                val account = conversationData.account
                if (account != null) {
                    destinationRaw.putString("ACCOUNT_NICKNAME", account.nickname)
                }

                if (destination.getType() === Participant.EParticipantType.SIP) {

                    destinationRaw.putSerializable("SCREEN_ACTION", "ACTION_ADD")
                    destinationRaw.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                    destinationRaw.putString("CONTACT_PHONE_NUMBER", destination.getRemoteAddress())
                    destinationRaw.putInt("PHONE_TYPE", PhoneNumber.SUB_TYPE_SOFTPHONE)
                    destinationRaw.putString("KEY_DISPLAY_NAME", conversationData.imConversationData?.displayName)

                    firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, destinationRaw)

                } else if (destination.getType() === Participant.EParticipantType.XMPP) {

                    destinationRaw.putString("KEY_PHONE_NUMBER", destination.getRemoteAddress())
                    if (account != null) {
                        destinationRaw.putString("KEY_ACCOUNT_NICKNAME", account.nickname)
                    }

                    firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, destinationRaw)

                }
            }
        }
    }

    /**
     * True for SMS chats whose number findContactByNumberAsync did not match to a contact.
     */
    fun canSaveContact(): Boolean {
        return conversationData.isSmsType && contact == null
    }

    /**
     * Needs a SIP first participant and either save option, so adding to an existing contact
     * appears alongside the save actions.
     */
    fun canAddToExisting(): Boolean {
        return !conversationData.participantSet.getList().isEmpty() &&
                conversationData.participantSet.getList().get(0)?.getType() === Participant.EParticipantType.SIP &&
                (canSaveBuddy() || canSaveContact())
    }

    /**
     * The !! on getNumberForContact assumes SMS participants always have a number. Four extras are
     * put, matching the Bundle capacity.
     */
    fun handleSaveContact() {
        val destination = conversationData.participantSet.getList().get(0)
        if (destination != null && conversationData.isSmsType) {
            val destinationRaw = Bundle(4)
            destinationRaw.putSerializable("SCREEN_ACTION", "ACTION_ADD")
            destinationRaw.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
            destinationRaw.putString("CONTACT_PHONE_NUMBER", destination.getNumberForContact())
            destinationRaw.putInt("PHONE_TYPE", getPhoneTypeForContacts(destination.getNumberForContact()!!))
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, destinationRaw)
        }
    }

    /**
     * The account is found from the participant's account part as a SIP user@domain. It edits
     * contactId in place (ACTION_EDIT) rather than creating a new contact.
     */
    fun handleAddToExisting(contactId: String) {
        val destination = conversationData.participantSet.getList().get(0)
        if (destination?.getType() === Participant.EParticipantType.SIP) {
            val destinationRaw = Bundle(7)
            val account = Controllers.get().accounts.getAccount(
                    AccountsFilter.USER_AT_DOMAIN(destination.getAccount(), EAccountType.Sip))
            if (account != null) {
                destinationRaw.putString("ACCOUNT_NICKNAME", account.nickname)
            }

            destinationRaw.putSerializable("SCREEN_ACTION", "ACTION_EDIT")
            destinationRaw.putString("CONTACT_ID", contactId)
            destinationRaw.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
            destinationRaw.putString("CONTACT_PHONE_NUMBER", destination.getRemoteAddress())
            destinationRaw.putInt("PHONE_TYPE", PhoneNumber.SUB_TYPE_SOFTPHONE)
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, destinationRaw)

        }
    }
    private fun getPhoneTypeForContacts(phoneNumber: String): Int {
        // The softphone sub type marks a non-numeric softphone address when that type is enabled. Otherwise type 2
        // is used.
        return if (mControllers.settings.getBool(ESetting.HaveSoftphoneType) && !Validator.isNumeric(phoneNumber)) PhoneNumber.SUB_TYPE_SOFTPHONE else 2
    }

    /**
     * Group chats and rooms have no single participant. IM chats use the first participant's
     * bundle, and SMS or SIP chats use the contact found by number, if there is one.
     */
    fun getParticipantBundle(): Bundle? {
        return when {
            conversationData.isGroupChat || isChatRoom() -> null
            conversationData.isImType -> conversationData.getFirstParticipant()?.toBundle()
            contact != null -> getContactBundle(contact)
            else -> null
        }
    }

    /**
     * A null contact still yields a bundle, with a null CONTACT_ID.
     */
    private fun getContactBundle(contact: Contact?): Bundle {
        val bundle = Bundle()
        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
        bundle.putString("CONTACT_SUB_TYPE", "SIP")
        bundle.putString("CONTACT_ID", contact?.getId())
        return bundle
    }

    fun getParticipantList(): ArrayList<String> {
        return ArrayList(conversationData.participantSet.setOfBuddyKeys)
    }

    fun getAllChatRoomMembers(): Set<String> {
        return conversationData.allChatRoomMembers
    }

    /**
     * With provisioning enabled, calling requires a logged-in state. SIP and SMS conversations
     * dial the number, and type 1 goes through the XMPP buddy; any other callable type does
     * nothing.
     */
    fun call() {
        if (mControllers.settings.getBool(ESetting.FeatureProvisioning)
                && mControllers.provisioning.getLoginState() !== EProvisioningState.LoggedIn) {
            Log.w(TAG, "call - Trying to call when logged out")
            return
        }

        if (canCall()) {
            if (conversationData.isSipType || conversationData.isSmsType) {
                callSipNumber()
            } else if (conversationData.type == 1) {
                callXmppBuddy()
            }
        } else {
            Log.w(TAG, "call - Trying to call with no registered accounts")
        }
    }

    /**
     * The number comes from the first participant's buddy key. An SMS API conversation (type 4)
     * always calls from the primary account; other conversations use their own account and fall
     * back to the primary one. Without an account nickname the call is not made. A failed call
     * with a recorded error fires ON_IM_ERROR.
     */
    open fun callSipNumber() {
        val phoneNumberToCall = conversationData.participantSet.firstParticipantKey
        if (TextUtils.isEmpty(phoneNumberToCall)) {
            return
        }
        val number = BuddyKeyUtils.getImAdressFromNewBuddyKey(phoneNumberToCall)
        val contactName = conversationData.conversationTitle
        var callAccount = conversationData.account
        // 4: SMS API conversation
        if (getConversationType() == 4) {
            callAccount = Controllers.get().accounts.primaryAccount
        }
        if (callAccount == null) {
            callAccount = Controllers.get().accounts.primaryAccount
        }
        val accName = callAccount?.nickname
        if (TextUtils.isEmpty(accName)) {
            return
        }

        BIAnalytics.get().reportUIClick("dial-from-IM")

        val isSuccess = mControllers.phone.call(number, accName, contactName, CallData.ECallType.Generic)

        if (!isSuccess) {
            val error = mControllers.phone.lastError
            if (error != null) {
                firePresenterEvent(Events.ON_IM_ERROR, error)
            }
        }
    }

    /**
     * No numbers only logs. A single number is dialed directly, and several numbers ask the view
     * to show the chooser with the buddy.
     */
    private fun callXmppBuddy() {
        val participant = conversationData.getFirstParticipant()
        if (participant == null) {
            CrashInDebug.with(TAG, "Buddy not found.")
            return
        }

        val buddy = participant as? XmppBuddy
        if (buddy == null) {
            CrashInDebug.with(TAG, "Not an XMPP buddy.")
        } else {
            val numbers = ChooseNumberOfXmppBuddyPresenter.getNumbers(buddy)
            if (numbers.isEmpty()) {
                Log.e(TAG, "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers")
            } else if (numbers.size == 1) {
                callXmppNumber(numbers[0])
            } else if (numbers.size > 1) {
                firePresenterEvent(Events.SHOW_XMPP_NUMBER_CHOOSER, buddy)
            }
        }
    }

    /**
     * Always calls from the primary account, not the conversation's account, and the call result
     * is not checked.
     */
    fun callXmppNumber(number: String?) {
        val accName = mControllers.accounts.primaryAccount?.nickname
        val contactName = conversationData.getFirstParticipant()?.getDisplayName() ?: ""
        mControllers.phone.call(number, accName, contactName, CallData.ECallType.Generic)
    }

    /**
     * Closes the screen when the feature setting for this conversation's kind is off: ImPresence
     * for IM and room chats, Sms for SMS.
     */
    internal fun validateConversation() {
        if ((conversationData.isImType || conversationData.isChatRoom) &&
                !mControllers.settings.getBool(ESetting.ImPresence)) {
            cleanAndGoUp()
        } else if (conversationData.isSmsType && !mControllers.settings.getBool(ESetting.Sms)) {
            cleanAndGoUp()
        }
    }

    /**
     * Each selected file transfer is passed to chatApi.rejectMessage before the provider deletes
     * the selection, and the success toast is shown without checking the outcome.
     */
    fun deleteSelectedMessages() {
        for (item in dataProvider.selectedFileTransferMessages) {
            chatApi.rejectMessage(item)
        }
        dataProvider.deleteSelectedMessages()
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesDeleteSuccess))
    }

    /**
     * Runs off the main thread and only for created conversations. In order, it stops the typing
     * indicator, clears the draft, removes the conversation and/or the room (both when both are
     * set), shows a toast, and closes the screen.
     */
    fun handleDeleteConversation() {
        offloadLightWork {
            if (conversationData.isCreated) {
                sendTypingNotification(false)
                lastUnsentMessage = null
                conversationData.imConversationData?.let { imData.removeConversation(it) }
                conversationData.chatRoom?.let { chatApi.chatRoomApi.deleteRoom(it) }
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted))
                cleanAndGoUp()
            }
        }
    }

    /**
     * The toast about transfers that cannot be forwarded is shown on the calling thread before the
     * rest is offloaded. The built bundle uses the keys initConversation reads: BUDDY_IDS,
     * FILES_TO_SEND, INPUT_TEXT and CONVERSATION_TYPE. Text longer than messageMaxLength is cut to
     * 1000 characters with a toast. The type is chosen from the list: empty gives 1, two or more
     * give 11, and a single SIP or SMS API key gives 2 or 4.
     */
    fun forwardSelectedMessagesTo(buddyList: ArrayList<String>) {
            val notForwarded = dataProvider.selectedFileTransferMessages.filter { !isTransferValidForForwarding(it) }
                if (notForwarded.isNotEmpty()) {
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
                }

                offloadLightWork {
                    if (!isBuddyListValid(buddyList)) {
                        firePresenterEvent(Events.SHOW_TOAST, R.string.tUnableToCreateSessionForBuddies)
                    } else {
                        val filesForForwarding = dataProvider.selectedFileTransferMessages
                                .filter {
                                    isTransferValidForForwarding(it)
                                }
                                .map { it.filePath }
                        var text = dataProvider.selectedMessagesAsString.text
                        val convBundle = Bundle()
                        convBundle.putStringArrayList("BUDDY_IDS", buddyList)
                        if (filesForForwarding.isNotEmpty()) {
                            convBundle.putStringArray("FILES_TO_SEND", filesForForwarding.toTypedArray())
                        }
                        if (text.length > 1000) {
                            text = SdkStringCutter.truncate(text, 1000)
                            firePresenterEvent(Events.SHOW_TOAST, R.string.tMaxMeassage)
                        }
                        // 1: IM contact, 11: IM group, 2: SIP contact, 4: SMS API contact
                        val conversationType = if (buddyList.isEmpty()) {
                            1
                        } else if (buddyList.size > 1) {
                            11
                        } else {
                            when (Participant(buddyList[0]).getType()) {
                                Participant.EParticipantType.SIP -> 2
                                Participant.EParticipantType.SMSAPI -> 4
                                else -> 1
                            }
                        }

                        if (!text.isNullOrBlank()) {
                            convBundle.putString("INPUT_TEXT", text)
                        }
                        convBundle.putInt("CONVERSATION_TYPE", conversationType)
                        Log.d(TAG, "Conversation type: " + convBundle.getInt("CONVERSATION_TYPE"))
                        firePresenterEvent(ConvPresenter.Events.FORWARD_MESSAGES, convBundle)
                    }
                }
    }

    /**
     * One key whose account part is "NO_ACCOUNT_ID" rejects the whole list; an empty list passes.
     */
    private fun isBuddyListValid(buddyList: ArrayList<String>): Boolean {
        return !buddyList.any { BuddyKeyUtils.getAccountFromNewBuddyKey(it) == "NO_ACCOUNT_ID" }
    }

    /**
     * Needs exactly one active SMS account; with none or with several, the selection is cleared
     * and a toast is shown. The type is 4 for an SMS API account and 3 otherwise. Unlike
     * forwardSelectedMessagesTo, the text is not truncated here.
     */
    fun forwardSMSTo(numbers: ArrayList<PhoneNumber>) {
        offloadLightWork {
            var smsAccount: Account? = null
            val accounts = mControllers.accounts.getAccounts(AccountsFilter.ACTIVE_SMS)
            if (accounts.size == 1) {
                smsAccount = accounts[0]
            }
            if (smsAccount == null) {
                firePresenterEvent(ConvPresenter.Events.CLEAR_SELECTION)
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSmsAccount))
                return@offloadLightWork
            }
            val text = dataProvider.selectedMessagesAsString.text
            val convBundle = Bundle()
            // 4: SMS API conversation, 3: SMS conversation
            if (smsAccount.getType() === EAccountType.SmsApi) {
                convBundle.putInt("CONVERSATION_TYPE", 4)
                Log.d(TAG, "Conversation type: " + convBundle.getInt("CONVERSATION_TYPE"))
            } else {
                convBundle.putInt("CONVERSATION_TYPE", 3)
                Log.d(TAG, "Conversation type: " + convBundle.getInt("CONVERSATION_TYPE"))
            }
            convBundle.putString("KEY_ACCOUNT", smsAccount.nickname)
            convBundle.putParcelableArrayList("RAW_SMS_NUMBERS", numbers)
            convBundle.putString("INPUT_TEXT", text)
            firePresenterEvent(ConvPresenter.Events.FORWARD_MESSAGES, convBundle)
        }

    }

    /**
     * The set is copied before new participants are added, so the current conversation is left
     * unchanged. A 1:1 chat starts a new type-11 conversation with the merged keys, while an
     * existing group asks chatApi to add to it.
     */
    fun addParticipants(buddyList: ArrayList<String>) {
        if (!canAddMoreParticipants()) {
            firePresenterEvent(Events.SHOW_TOAST, R.string.tAddParticipantFailed)
        } else {
            val newParticipants = ParticipantsSet(conversationData.participantSet)
            for (buddyId in buddyList) {
                newParticipants.add(Participant(buddyId))
            }
            if (!conversationData.isGroupChat) {
                val buddies = Bundle()
                buddies.putInt("CONVERSATION_TYPE", 11)
                Log.d(TAG, "Conversation type: " + buddies.getInt("CONVERSATION_TYPE"))
                buddies.putStringArrayList("BUDDY_IDS", ArrayList(newParticipants.setOfBuddyKeys))
                firePresenterEvent(Events.START_CONVERSATION, buddies)
            } else {
                chatApi.addParticipants(conversationData.imConversationData, newParticipants)
            }
        }
    }

    /**
     * Only created IM contact conversations (type 1) whose account has remote sync enabled.
     */
    fun remoteSyncEnabled(): Boolean {
        return conversationData.isCreated &&
                conversationData.type == 1 &&
                RemoteSyncUtil.remoteSyncEnabled(conversationData.account)
    }

    /**
     * Needs both an installed activity that handles speech recognition and the FeatureVoiceInput
     * setting.
     */
    fun isVoiceInputEnabled(): Boolean {
        val pm = context.packageManager
        val activities = pm.queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
        return activities.size > 0 && mControllers.settings.getBool(ESetting.FeatureVoiceInput)
    }

    fun hasParticipants(): Boolean {
        return !conversationData.participantSet.isEmpty()
    }

    /**
     * Builds the label followed by one rounded chip per participant, each preceded by two spaces
     * and padded with one space on each side, for example "To  [ A ]  [ B ]". A chip uses the
     * active color only when both the participant and the conversation are active.
     */
    fun getParticipantsText(): CharSequence {
        val resultName = SpannableStringBuilder(context.getString(R.string.tTo))
        for (participant in conversationData.participantSet.getList()) {
            val name = participant.getName()
            val spanStyleCharSequence = SpannableString(" " + name + " ")
            val backgroundSpan = RoundedBackgroundSpan(context,
                    if (conversationData.isParticipantActive(participant) && conversationData.isActive)
                        R.color.participant_background_active_color
                    else
                        R.color.participant_background_inactive_color,
                    R.color.black)
            spanStyleCharSequence.setSpan(backgroundSpan, 0, spanStyleCharSequence.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            resultName.append("  ")
            resultName.append(spanStyleCharSequence)

        }

        return resultName
    }

    fun getParticipantNames(): String {
        return conversationData.participantSet.getShortParticipantList(context)
    }

    fun isCollab(): Boolean {
        // 14: collaboration conversation
        return conversationData.type == 14
    }

    fun shouldParseHyperlinks(): Boolean {
        return mControllers.settings.getBool(ESetting.ImHyperlinkPreview)
    }

    /**
     * The send runs on the heavy-work executor; when chatApi reports false, the toast is fired
     * with a resource id.
     */
    fun sendImages(selectedImages: Array<String>?) {
        if (selectedImages != null) {
            offloadHeavyWork { ->
                if (chatApi.sendImages(selectedImages, conversationData.id) == false) {
                    firePresenterEvent(Events.SHOW_TOAST, R.string.tSendFileUnable)
                }
            }
        }
    }

    /**
     * File transfer is offered only for 1:1 XMPP chats that are not collaborations, and only when
     * the feature setting is on.
     */
    fun isFileTransferEnabled(): Boolean {
        return conversationData.isXMPPType &&
                !conversationData.isGroupChat &&
                !conversationData.isCollab &&
                mControllers.settings.getBool(ESetting.FeatureFileTransfer)
    }

    /**
     * Rooms start hosting from the room object; other conversations use the conversation data,
     * which may be null.
     */
    fun startHostWithParticipantInvite() {
        if (isChatRoom()) {
            conversationData.chatRoom?.let { mControllers.collaboration.startHostFromChatRoom(it) }
        } else {
            mControllers.collaboration.startHostFromChat(conversationData.imConversationData)
        }
    }

    fun isConferenceLive() = mControllers.collaboration.isConferenceLive

    fun isConferenceHosted() = ParticipantManager.isCurrentUserModerator()

    fun inviteParticipantToJoinConf() {
        if (isChatRoom()) {
            conversationData.chatRoom?.let { mControllers.collaboration.fetchConferenceInviteFromChatRoom(it) }
        } else {
            mControllers.collaboration.fetchConferenceInviteFromChat(conversationData.imConversationData)
        }
    }

    /**
     * Also used by onConversationAdded to flush buffered files. On failure the toast carries a
     * resolved string.
     */
    fun sendFiles(selectedFiles: Array<String>?) {
        if (selectedFiles != null) {
            offloadHeavyWork { ->
                if (!chatApi.sendFiles(selectedFiles, conversationData.id)) {
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSendFileUnable))
                }
            }
        }
    }

    /**
     * Re-publishing after load lets publishActiveConversation switch from deselect to select once
     * the list is non-empty.
     */
    override fun onListLoaded(size: Int) {
        publishActiveConversation()
    }

    override fun onListLoading() { }

    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) { }

    fun isChatRoom(): Boolean {
        return conversationData.isChatRoom
    }

    fun isPrivateChatRoom(): Boolean {
        return conversationData.isPrivateChatRoom
    }

    /**
     * The selected text is built on the light-work thread and handed to the view through
     * SEND_TO_CLIPBOARD.
     */
    fun prepareSelectedMessagesForCopying() {
        offloadLightWork {
            val textToCopy = dataProvider.selectedMessagesAsString
            firePresenterEvent(Events.SEND_TO_CLIPBOARD, textToCopy)
        }
    }

    /**
     * Accepts the incoming file when write-storage permission is granted and rejects it otherwise,
     * explaining the request with the given string.
     */
    fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
        mLazy.getPermissionHelper().executeDependingOnPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                { -> dataProvider.accept(messageListItemData)},
                { -> dataProvider.reject(messageListItemData)},
                132,
                getString(R.string.tFileWritePermissionRequestExplanation)
        )
    }

    /**
     * Used by canSendMessages for an unregistered SMS account: a Wi-Fi-only registration without
     * Wi-Fi gets its own message, and every other case gets the generic one.
     */
    fun getSMSIMPresenceErrorMsg(): Int {
        if (isWifiOnlyRegistration() && noWiFiConnectivity()) {
            return R.string.tNotConnectedToWiFi
        }
        return R.string.tSMSandIMDisabled
    }

    fun isRoomFeatureEnabled() = chatApi.chatRoomsEnabled()

    val selfInfo: Buddy?
        get() = Controllers.get().buddy.getSelfInfo(conversationData.account)

    fun isActiveRoom(): Boolean {
        val chatRoom = conversationData.chatRoom
        return if (chatRoom != null) chatApi.chatRoomApi.isChatRoomActive(chatRoom.chatKey) else false

    }

    fun getBuddyByDisplayName(displayName: String): XmppBuddy? {
        return buddyCtrl.getXmppBuddyByDisplayName(displayName)
    }

    /**
     * Only a successful voice-input result is handled, and only the first recognition result is
     * passed to the view as a word to insert.
     */
    override fun onActivityResult(a: Activity?, requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(a, requestCode, resultCode, intent)
        if (requestCode == StartActivityForResultRequestCode.INTENT_CODE_VOICE_INPUT_IM && resultCode == Activity.RESULT_OK) {
            val results = intent!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (results != null && results.size > 0) {
                Log.d(TAG, "Voice Input got this: " + results[0])
                firePresenterEvent(Events.ADD_MESSAGE_WORD, results[0])
            }
        }
    }

    val isRemotelyLeft: Boolean
        get() = conversationData.chatRoom?.isOffline ?: false

    /**
     * A jid with no stored info gets a minimal LocalRoomInfo built from the jid and the current
     * time. An already active room navigates at once if the repository has it. Otherwise the join
     * needs the conversation account's XMPP SDK account, and nothing happens without one. The
     * subscriptions stay in disposables until onDestroy, so a later room added with the same key
     * also navigates.
     */
    fun joinRoom(roomInviteJid: String) {
        var roomInfo = imData.chatRoomRepo.getRoomInfoByJid(roomInviteJid)
        if (roomInfo == null) {
            roomInfo = LocalRoomInfo("", "", roomInviteJid, "", ChatRoomAnonymousMode.NON_ANONYMOUS, false, System.currentTimeMillis())
        }

        if (chatApi.chatRoomApi.isChatRoomActive(roomInviteJid)) {
            imData.chatRoomRepo.getChatRoomByChatKey(roomInviteJid)
                    ?.let { goToChatRoom(it) }
        } else {
            val xmppAccount = conversationData.account?.sdkXmppAccount
            if (xmppAccount != null) {
                // subscribed before the joinRooms call: the join may be answered before it returns
                disposables += chatApi.chatRoomApi.onErrorEventObservable
                        .filter { it.chatKey == roomInviteJid }
                        .subscribe(
                                { when (it.type) {
                                    ChatRoomErrorType.ROOM_NOT_FOUND -> firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, getString(R.string.tRoomNotAvailable))
                                    else -> firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, it.message)
                                }},
                                { it.printStackTrace() }
                        )
                disposables += imData.chatRoomRepo.onRoomAddedObservable
                        .flatMapIterable { it }
                        .filter { it.chatKey == roomInviteJid }
                        .subscribe({ goToChatRoom(it) }, { it.printStackTrace() })
                chatApi.chatRoomApi.joinRooms(listOf(roomInfo), xmppAccount)
            }
        }
    }

    /**
     * Navigates by room id under CHAT_ROOM, the key prepareChatRoomById reads when the new screen
     * initializes.
     */
    private fun goToChatRoom(chatRoom: ChatRoom) {
        val bundle = Bundle(1).apply {
            putLong("CHAT_ROOM", chatRoom.id)
        }

        firePresenterEvent(Events.GO_TO_CHAT_ROOM, bundle)
    }

    /**
     * This matches the 1000-character limit forwardSelectedMessagesTo truncates to.
     */
    val messageMaxLength: Int
        get() = 1000

    /**
     * The conversation is nulled and the provider cleaned before GO_UP, so later reads of
     * conversationData find no conversation.
     */
    private fun cleanAndGoUp() {
        conversationData.conversation = null
        dataProvider.clean()
        Log.getCallerStackStr(20)
        firePresenterEvent(ConvPresenter.Events.GO_UP)
    }

    /**
     * Only a setting that is now off closes the screen, and only for the matching kind of
     * conversation. The else-if means an SMS conversation reaches the Sms check even when both
     * settings changed together.
     */
    override fun onSettingsChanged(changedSettings: Set<ESetting>?) {
        if (conversationData.isCreated && changedSettings != null) {
            if (changedSettings.contains(ESetting.ImPresence) && conversationData.isImType) {
                if (!mControllers.settings.getBool(ESetting.ImPresence)) {
                    cleanAndGoUp()
                }
            } else if (changedSettings.contains(ESetting.Sms) && conversationData.isSmsType) {
                if (!mControllers.settings.getBool(ESetting.Sms)) {
                    cleanAndGoUp()
                }
            }
        }

    }

    /**
     * Registration changes matter only for the conversation's own account; the view re-reads the
     * chat state.
     */
    override fun onStateChanged(account: Account, state: ERegistrationState) {
        if (conversationData.account == account) {
            firePresenterEvent(Events.CHAT_STATE_CHANGED)
        }
    }

    /**
     * Only buddies in this conversation's participant set trigger a refresh, of the participants
     * bar for group chats and of the action bar otherwise.
     */
    protected open fun handleBuddyPresenceChanged(buddy: Buddy) {
        if (conversationData.isCreated &&
                conversationData.participantSet.containtsBuddyKey(buddy.getUniqueIdentifier())) {
            firePresenterEvent(if (isGroupChat()) Events.UPDATE_PARTICIPANTS_BAR else Events.UPDATE_ACTION_BAR)
        }
    }

    /**
     * Added, removed and updated accounts are merged into one list, and a null change set gives an
     * empty list. Any change to this conversation's account refreshes the chat state.
     */
    override fun onAccountsChanged(changes: AccountsChangeInfo?) {
        val accounts = (changes?.getAddedAccounts() ?: ArrayList<Account>()) +
                (changes?.getRemovedAccounts() ?: ArrayList<Account>()) +
                (changes?.getUpdatedAccounts() ?: ArrayList<Account>())
        if (conversationData.account != null && accounts.contains(conversationData.account)) {
            firePresenterEvent(Events.CHAT_STATE_CHANGED)
        }
    }

    /**
     * Connect and disconnect both invalidate the menu, so its items are re-evaluated against the
     * new network state.
     */
    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
        firePresenterEvent(Events.INVALIDATE_MENU)
    }

    override fun onNetworkDisconnected() {
        firePresenterEvent(Events.INVALIDATE_MENU)
    }

}
