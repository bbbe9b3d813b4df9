/*
 * Routes instant-messaging work from the app to the SDK chat services and keeps their SDK handlers
 * in step with account registration. One ChatApi, built through getInstance, creates one helper
 * per transport (SIP, XMPP one-to-one, XMPP group, chat rooms, file transfer, SMS API) and
 * observes the accounts controller. When a SIP or XMPP channel registers, it installs the matching
 * helpers as SDK handlers; when the channel unregisters or fails, or the account is removed, it
 * takes them off and clears their per-account caches. Send and start calls find the owning account
 * from the conversation, chat room or participant set using the extension functions at the end,
 * check preconditions, then dispatch on the conversation type number to one helper. stackManager
 * must be set before any send passes validation, and destroy detaches from account events and
 * clears the singleton.
 */
package com.lanvino.common.controller.im

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.Observables
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.filetransfer.FileTransferApi
import com.lanvino.common.controller.im.push.PushChatApi
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.sip.SipChatApi
import com.lanvino.common.controller.im.smsapi.SmsApi
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.xmpp.XmppChatApi
import com.lanvino.common.controller.im.xmppgroup.XmppGroupChatApi
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.PushMessageDispatcher
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.Participant.EParticipantType
import com.lanvino.common.util.im.ParticipantsSet
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipInstantMessageApi
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppApiFileTransfer
import com.counterpath.sdk.XmppApiMultiUserChat
import io.reactivex.Single
import java.util.concurrent.ScheduledExecutorService

/**
 * Connects the SDK chat APIs (XmppApiChat, SipInstantMessageApi, multi user chat, file transfer)
 * with account state changes and routes chat operations to them.
 */
class ChatApi private constructor(context: Context, private val settings: Settings,
              val imExecutorService: ScheduledExecutorService) : IChatEventsListener, IAccountsCtrlObserver, IChatApi {

    /** sip stack  */
    @set:Synchronized
    var stackManager: SipStackManager? = null

    /** Sip  */
    private val sipChatApi: SipChatApi = SipChatApi(this)
    /** push  */
    private val pushChatApi: PushChatApi = PushChatApi(PushMessageDispatcher.observable)
    /** xmpp file transfer */
    private val fileTransferApi: FileTransferApi = FileTransferApi(this, context)
    /** xmpp chat one to one */
    private val xmppChatApi: XmppChatApi = XmppChatApi()
    /** xmpp group chat */
    private val xmppGroupChatApi: XmppGroupChatApi = XmppGroupChatApi(this, imExecutorService)
    /** collab chat room */
    private val chatRoomApi: ChatRoomApi
    /**
     * Exposes the chat room helper built in init, so callers can reach room operations directly.
     */
    override fun getChatRoomApi() = chatRoomApi
    /** sms */
    private val mSmsApi: SmsApi

    /**
     * chatRoomApi and mSmsApi are assigned here rather than at declaration because the chat room
     * helper needs the chat room repository from the IM data controller and the accounts
     * controller.
     */
    init {
        val imData = getImData()
        val chatRoomRepo = imData.chatRoomRepo
        val accountsCtrl = Controllers.get().accounts
        chatRoomApi = ChatRoomApiImpl(this, chatRoomRepo, context, accountsCtrl, imExecutorService)
        mSmsApi = SmsApi()


        // Attached only after every helper exists, because onChannelStateChanged and
        // onAccountsChanged use those helpers; destroy detaches it again.
        Observables.get().accounts.attachWeakObserver(this)
    }

    /**
     * Collaboration chat rooms need all three settings on: IM presence, the persistent chat rooms
     * feature and its enabled flag. If any is off, initCollabChat falls back to the XMPP group
     * helper, while handler wiring in accountConnected checks only the feature flag.
     */
    override fun chatRoomsEnabled(): Boolean = (settings.getBool(ESetting.ImPresence)
            && settings.getBool(ESetting.FeaturePersistentChatRooms)
            && settings.getBool(ESetting.PersistentChatRoomsEnabled))

    /**
     * Returns false without transferring when no conversation has this id; unlike sendFiles, it
     * does not check the account's registration state before handing the paths to the file
     * transfer helper.
     */
    override fun sendImages(selectedImages: Array<String>, conversationId: Long): Boolean {
        val conversationData = getImData().getConversationById(conversationId)
        return if (conversationData != null) {
            fileTransferApi.sendImagesAsSingleTransfer(selectedImages, conversationData)
        } else false
    }

    override fun updateRoomList(downloadDetails: Boolean) {
        chatRoomApi.updateRoomList(downloadDetails)
    }

    /**
     * Looked up on every call rather than cached, so each method reads whatever IM data the
     * controllers hold at that moment.
     */
    private fun getImData(): IImData = Controllers.get().im.imData


    /**
     * Sends a message to the given participants.
     *
     * @param participants Set of buddy keys.(IM partner or group id recipients).
     * @param message
     * @param type
     * @param remoteKey For XMPP Group Chat - valid JID of group.
     */
    //TODO pass args as one
    override fun sendMessage(participants: ParticipantsSet, message: String, type: Int, remoteKey: String) {
        // Checked before anything calls next() on the iterator, since participants.getAccount and
        // the dispatch below both read the first participant and next() throws on an empty set.
        if (!participants.iterator().hasNext()) {
            Log.e(TAG, "Send message Empty buddy list, buddy key is not provided.")
            return
        }
        val accountsCtrl = Controllers.get().accounts
        // The account comes from the first participant only, so all participants are sent through
        // that one account.
        val account: Account? = participants.getAccount(accountsCtrl)
        if (account == null) {
            Log.w(TAG, "Account not found.")
            return
        }
        // Registration is checked here directly; unlike the conversation overload, no settings or
        // stackManager checks run before sending, and nothing is returned to report failure.
        if (account.state !== ERegistrationState.Registered) {
            Log.w(TAG, "Account not registered. State: " + account.state)
            return
        }
        // Only this first participant is used by the one-to-one branches; the group branch passes
        // the whole set together with remoteKey.
        val participant: Participant = participants.iterator().next()
        Log.d(TAG, "Conversation type: $type")
        // Branch order matters. Type 1 goes to XMPP even on an SMS API account; any other type on
        // an SMS API account goes to the SMS helper; only then are types 2/3 (SIP) and 11/14 (XMPP
        // group) tested. For example, an SMS API account with type 2 reaches mSmsApi, not the SIP
        // helper. Unmatched types are dropped without a log.
        when {
            type == 1 -> {
                val sdkXmppAccount: XmppAccount? = account.sdkXmppAccount
                sdkXmppAccount?.let { xmppChatApi.sendMessage(participant, it, message)
                } ?: Log.w(TAG, "SDK account unavailable")
            }
            account.type === EAccountType.SmsApi ->
                mSmsApi.sendMessage(participant, account, message)
            type == 2 || type == 3 -> {
                Log.d(TAG, "SIP chat")
                val sdkSipAccount: SipAccount? = account.sdkSipAccount
                sdkSipAccount?.let { sipChatApi.sendMessage(participant, account, it, message, type)
                } ?: Log.w(TAG, "SDK account unavailable")
            }
            type == 11 || type == 14 ->
                xmppGroupChatApi.sendMessage(participants, remoteKey, message)
        }
    }

    /**
     * Unlike the participant-set overload, this one reports its outcome. The canSendMessages
     * result is returned as-is on failure, 1 when the account or its SDK account is missing, 7
     * when the first buddy key is empty, and 0 otherwise.
     */
    override fun sendMessage(imConversationData: ImConversationData, message: String): SendMessageResult {
        Log.d(TAG, "Sending message...")
        val result = canSendMessages(imConversationData)
        if (!result.isAbleToSent) {
            Log.w(TAG, "Cannot send message: "
                    + result.getErrorMessage(BriaGraph.application))
            return result
        }
        val accountsCtrl = Controllers.get().accounts
        val account: Account? = imConversationData.getAccount(accountsCtrl)
        account ?: return SendMessageResult(1)
        Log.d(TAG, "Conversation type: " + imConversationData.getType())
        // Dispatch is by the stored conversation type only, not the account type. Types 11/14 and
        // any unmatched type fall through to the final 0 result without a per-branch check.
        when (imConversationData.getType()) {
            1 -> {
                Log.d(TAG, "XMPP")
                val sdkXmppAccount: XmppAccount? = account.sdkXmppAccount
                sdkXmppAccount?.let {
                    // The participants string is split into buddy keys, and only the first in the
                    // set's iteration order is messaged. The string needs at least one key, since
                    // next() throws on an empty set.
                    val buddyKeys= BuddyKeyUtils.getBuddyKeysFromString(imConversationData.participants)
                    val buddyKey:String = buddyKeys.iterator().next()
                    if (!TextUtils.isEmpty(buddyKey)) {
                        xmppChatApi.sendMessage(Participant(buddyKey), it, message)
                        return SendMessageResult(0)
                    } else {
                        Log.w(TAG, "Message not sent. Buddy key is empty.")
                        return SendMessageResult(7)
                    }
                } ?: return SendMessageResult(1)
            }
            2, 3 -> {
                Log.d(TAG, "IM or SMS")
                val sdkSipAccount: SipAccount? = account.sdkSipAccount
                sdkSipAccount?.let {
                    val buddyKeys: Set<String> = BuddyKeyUtils.getBuddyKeysFromString(imConversationData.participants)
                    val buddyKey: String = buddyKeys.iterator().next()
                    if (!TextUtils.isEmpty(buddyKey)) {
                        // The conversation's own type, 2 or 3, is passed through to the SIP helper
                        // unchanged.
                        sipChatApi.sendMessage(Participant(buddyKey), account, it, message, imConversationData.type)
                        Log.d(TAG, "Message sent.")
                        return SendMessageResult(0)
                    } else {
                        Log.w(TAG, "Message not sent. Buddy key is empty.")
                        return SendMessageResult(7)
                    }
                } ?: return SendMessageResult(1)
            }
            11, 14 ->
                xmppGroupChatApi.sendMessage(imConversationData, message)
            // This branch neither tests for an empty key nor needs an SDK account; it sends to the
            // first key through the account found above and reports 0.
            4 -> {
                val buddyKeys:Set<String>  = BuddyKeyUtils.getBuddyKeysFromString(imConversationData.participants)
                val curBuddyKey = buddyKeys.iterator().next()
                mSmsApi.sendMessage(Participant(curBuddyKey), account, message)
                return SendMessageResult(0)
            }
        }
        return SendMessageResult(0)
    }

     /**
     * Sends IM chat message via collaboration chat room
     * @param chatRoom chat room data
     * @param message to be sent
     */
    override fun sendMessage(chatRoom: ChatRoom, message: String): SendMessageResult {
        // Validation comes first; on success, the same result object (code 0) is returned after
        // the message is handed to the chat room helper.
        val result = canSendMessages(chatRoom)
        if (!result.isAbleToSent) {
            Log.w(TAG, "Unable to send message: $result")
            return result
        }
        val accountsCtrl = Controllers.get().accounts
        // Rooms are looked up as XMPP accounts by the room's accountId; the check below returns 1
        // when that account has no SDK XMPP account.
        val account = accountsCtrl.getAccount(AccountsFilter.USER_AT_DOMAIN(
                chatRoom.accountId, EAccountType.Xmpp))
        if (account.sdkXmppAccount == null) {
            Log.w(TAG, "Account not found.")
            return SendMessageResult(1)
        }
        Log.d(TAG, "Sending message.")
        chatRoomApi.sendMessage(chatRoom, message)
        return result
    }

    //TODO should/can be in some separated validator or something
    private fun canSendMessages(convData: ImConversationData?): SendMessageResult  {
        // Checks run in a fixed order and the first failure wins. Missing data, destroyed
        // controllers or the invalid id give 1; a globally disabled IM or SMS setting gives 4; a
        // missing stackManager gives 1; a missing or disabled account gives 1; an unregistered
        // account gives 2 for IM or 3 otherwise; an account lacking the needed IM or SMS
        // capability gives 3. Because && binds tighter than ||, the id test is one clause, and a
        // null id passes it.
        if (convData == null || Controllers.isDestroyed() || convData.id != null && convData.id == INVALID_CONVERSATION_ID) {
            return SendMessageResult(1)
        }
        if (convData.isImType && !settings.getBool(ESetting.ImPresence)) {
            return SendMessageResult(4)
        }
        if (convData.isSMSType && !settings.getBool(ESetting.Sms)) {
            return SendMessageResult(4)
        }
        // stackManager is assigned from outside through its synchronized setter and cleared by
        // destroy, so sends fail with 1 before setup and after teardown.
        if (stackManager == null) {
            return SendMessageResult(1)
        }
        val accountsCtrl = Controllers.get().accounts
        val account: Account? = convData.getAccount(accountsCtrl)
        if (account == null || !account.isEnabled) {
            return SendMessageResult(1)
        }
        // Example: an IM conversation on an enabled SIP account that is still registering returns
        // 2; an SMS conversation on the same account returns 3.
        if (account.state !== ERegistrationState.Registered) {
            Log.w(TAG, "Account not registered: " + account.stateString)
            return if (convData.isImType) {
                SendMessageResult(2)
            } else {
                SendMessageResult(3)
            }
        }
        // An XMPP IM conversation passes here even when the account's IsIMPresence flag is off,
        // because the flag is read only for other account types.
        val sendImErrorNoIM = (convData.isImType && account.type !== EAccountType.Xmpp
                && !account.getBool(EAccountSetting.IsIMPresence)) // Support XMPP IM always
        val sendSmsErrorNoSMS = convData.isSMSType && !account.getBool(EAccountSetting.IsSMS)
        if (sendImErrorNoIM || sendSmsErrorNoSMS) {
            return SendMessageResult(3)
        }
        return SendMessageResult(0)
    }

    private fun canSendMessages(chatRoom: ChatRoom?): SendMessageResult {
        // Same order as the conversation check, reduced for rooms: only the global IM presence
        // setting is consulted, and any account state other than Registered yields 2.
        if (chatRoom == null || Controllers.isDestroyed() || chatRoom.id == INVALID_CONVERSATION_ID) {
            return SendMessageResult(1)
        }
        if (!settings.getBool(ESetting.ImPresence)) {
            return SendMessageResult(4)
        }
        if (stackManager == null) {
            return SendMessageResult(1)
        }
        val accountsCtrl = Controllers.get().accounts
        val account = chatRoom.getAccount(accountsCtrl)
        if (account == null || !account.isEnabled) {
            return SendMessageResult(1)
        }
        return if (account.state !== ERegistrationState.Registered) {
            // only IM is supported in chat-rooms at the time
            SendMessageResult(2)
        } else SendMessageResult(0)
    }


    /**
     * A conversation id with no stored conversation returns 2 without running validation;
     * otherwise the conversation overload performs all checks.
     */
    override fun sendMessage(conversationId: Long, message: String): SendMessageResult {
        val imData = getImData()
        return imData.getConversationById(conversationId)?.let {
            sendMessage(it, message)
        } ?: SendMessageResult(2)
    }

    /**
     * The participant count picks the path. Exactly one participant opens a one-to-one
     * conversation chosen by its type, more than one opens an XMPP group chat, and an empty set
     * returns false. The result is true only when a helper was asked to start a conversation.
     */
    override fun initImConversation(participants: ParticipantsSet): Boolean {
        Log.d(TAG, "size: " + participants.size)
        var result = false
        if (participants.size == 1) {
            val participant = participants.iterator().next()
            // A null participant or a null or blank remote address ends the call with false before
            // any account lookup.
            if (participant == null || participant.remoteAddress.isNullOrBlank()) {
                Log.d(TAG, "No address.")
                return false
            }
            Log.d(TAG, "Type: " + participant.type)
            result = false
            // XMPP and SIP need the sender account and its SDK account, and return false if either
            // is absent. The SMS API branch starts the conversation with whatever
            // getAccountFromParticipantSet returned, null included, and reports true. Other
            // participant types leave result false.
            when (participant.type) {
                EParticipantType.XMPP -> {
                    // Create xmpp im conversation
                    val account = getAccountFromParticipantSet(participants)
                    account?.let {
                        val sdkXmppAccount: XmppAccount? = it.sdkXmppAccount
                        sdkXmppAccount?.let {
                            xmppChatApi.startNewConversation(participant.remoteAddress,it)
                            result = true
                        }?: return result
                    }?: return result
                }

                EParticipantType.SIP -> {// Create sip im conversation
                    val account: Account? = getAccountFromParticipantSet(participants)
                    account?.let {
                        it.sdkSipAccount?.let {
                            Log.d(TAG, "Got account.")
                            // Passes conversation type 2, one of the two types sendMessage routes
                            // to the SIP helper.
                            sipChatApi.startNewConversation(participant.remoteAddress, it, 2)
                            result = true
                        } ?: return result
                    } ?: return result
                }

                EParticipantType.SMSAPI -> {
                    mSmsApi.startNewConversation(participant.remoteAddress,
                            getAccountFromParticipantSet(participants), 2)
                    result = true
                }
            }
        } else if (participants.size > 1) {
            // Create xmpp group chat conversation
            val account = getAccountFromParticipantSet(participants)
            // The group chat is started on the first participant's account; every participant in
            // the set is handed to the group helper.
            account?.let {
                val sdkXmppAccount: XmppAccount? = it.sdkXmppAccount
                sdkXmppAccount?.let {
                    xmppGroupChatApi.startNewConversation(participants, it)
                    result = true
                }?: return false
            }?: return false
        } else {
            // Invalid buddy keys.
            result = false
        }
        return result
    }

    /**
     * Resolves the account from the first participant's account field and the account type derived
     * from its buddy key. The set must not be empty, since next() throws there.
     */
    private fun getAccountFromParticipantSet(participantsSet: ParticipantsSet): Account? {
        val participant = participantsSet.iterator().next()

        return participant?.let {
            Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(it.account,
                    BuddyKeyUtils.getAccountTypeFromBuddyKey(participant.key)))
        }
    }

    /**
     * Does nothing when stackManager is unset. The participant's own account is tried first; if it
     * is missing or not registered, the primary account is used instead, and the conversation
     * starts only if the chosen account is registered. An SMS API account gets type 4 through
     * mSmsApi. Any other account gets type 3 through the SIP helper, which is skipped when there
     * is no SDK SIP account.
     */
    override fun initSMSConversation(buddyKeySet: ParticipantsSet) {
        if (stackManager == null) {
            return
        }
        // Only the first participant is used, so the set must not be empty.
        val participant = buddyKeySet.iterator().next()
        val participantAccount = participant.account
        var account = Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(participantAccount,
                BuddyKeyUtils.getAccountTypeFromBuddyKey(participant.key)))
        if (account == null || account.state !== ERegistrationState.Registered) account = Controllers.get().accounts.primaryAccount
        if (account != null && account.state === ERegistrationState.Registered) {
            if (account.type === EAccountType.SmsApi) {
                mSmsApi.startNewConversation(participant.remoteAddress, account, 4)
            } else {
                val sdkSipAccount = account.sdkSipAccount
                sdkSipAccount?.let {
                    sipChatApi.startNewConversation(participant.remoteAddress, it, 3)
                }
            }
        }
    }

    /**
     * Composing state is forwarded only for conversation types 2 (SIP helper) and 1 (XMPP helper);
     * unknown ids and other types are ignored.
     */
    override fun setComposingMessage(conversationId: Long, isTyping: Boolean) {
        getImData().getConversationById(conversationId)?.let {
            when (it.type) {
                2 -> sipChatApi.setComposingMessage(conversationId, isTyping)
                1 -> xmppChatApi.setComposingMessage(conversationId, isTyping)
            }
        }
    }

    override fun attachObserver(observer: IChatApiObserver) {
        mObservers.attachWeakObserver(observer)
    }

    override fun detachObserver(observer: IChatApiObserver) {
        mObservers.detachObserver(observer)
    }

    private fun notifyObserver(action: INotificationAction<IChatApiObserver>) {
        mObservers.notifyObservers(action)
    }

    /**
     * Public so that code holding this instance can broadcast a room's status change to every
     * attached observer.
     */
    fun fireOnRoomStatusChange(remoteKey: String, isActive: Boolean) {
        notifyObserver(INotificationAction { observer -> observer.onRoomStatusChange(remoteKey, isActive) })
    }

    fun fireOnMessageDeliveryFailed(errorCode: Int, errorMessage: String, conversationId: Long) {
        notifyObserver(INotificationAction { observer -> observer.onMessageDeliveryFailed(errorCode, errorMessage, conversationId) })
    }

    /**
     * Implements IChatEventsListener by forwarding the composing state to the IM data controller,
     * which owns the conversation data.
     */
    override fun onComposing(conversationID: Long, isComposing: Boolean) {
        getImData().onComposing(conversationID, isComposing)
    }

    /**
     * Unregister
     */
    override fun destroy() {
        // Account events are detached first, so later channel changes no longer reach
        // accountConnected. mInstance is then cleared under mLock; when reached from
        // destroyInstance, this thread already holds the lock, and JVM monitors are reentrant.
        Observables.get().accounts.detachObserver(this)
        xmppChatApi.destroy()
        sipChatApi.destroy()
        xmppGroupChatApi.destroy()
        stackManager = null
        synchronized(mLock) {
            mInstance = null
        }
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {
        // Only channel state changes are handled.
    }

    /**
     * Only SIP, XMPP and XMPP-proxy channels matter. Registered installs handlers; Unregistering
     * or RegistrationFailed removes them, as does any other state when the account is disabled.
     * Registered wins even on a disabled account because it is tested first, and other states on
     * an enabled account change nothing. The work is chosen by account type, not channel, so an
     * XMPP-proxy change on an XMPP account rewires the XMPP handlers.
     */
    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        if (channel.channel === ERegistrationChannel.Sip
                || channel.channel === ERegistrationChannel.Xmpp || channel.channel === ERegistrationChannel.XmppProxy) {
            if (state.state === ERegistrationState.Registered) {
                accountConnected(account)
            } else if (state.state === ERegistrationState.Unregistering
                    || state.state === ERegistrationState.RegistrationFailed || !account.getBool(EAccountSetting.Enabled)) {
                accountDisconnected(account)
            }
        }
    }

    /** account was just registered  */
    private fun accountConnected(account: Account) {
        if (account.type === EAccountType.Sip) {
            // Any handler left from an earlier SIP registration is removed before adding, so it is
            // installed only once.
            val sipInstantMessageApi = SipInstantMessageApi.get(account.sdkSipAccount)
            sipInstantMessageApi?.also {
                it.removeHandler(sipChatApi)
                it.addHandler(sipChatApi)
                // The SDK is told which content types to accept for this account, including
                // application/im-iscomposing+xml for typing indications.
                it.acceptMimeType(1)
                it.acceptMimeType(2)
                it.acceptMimeType("application/im-iscomposing+xml")
            }
        } else if (account.type === EAccountType.Xmpp) {
            val sdkXmppAccount = account.sdkXmppAccount
            sdkXmppAccount?.let {
                chatRoomApi.accountConnected(it)
                val xmppApiChat = XmppApiChat.get(it)
                val multiUserChat = XmppApiMultiUserChat.get(it)
                // XMPP handlers are added only when not already present, so repeated Registered
                // events for the same account do not register duplicates.
                if (!xmppApiChat.handlers.contains(xmppChatApi)) {
                    xmppApiChat.addHandler(xmppChatApi)
                }
                // The persistent chat rooms feature flag decides whether multi-user chat events go
                // to the chat room handler or the XMPP group helper; only one of the two is
                // installed. accountDisconnected reads the same flag when it chooses which one to
                // remove.
                if (settings.getBool(ESetting.FeaturePersistentChatRooms)) {
                    if (!multiUserChat.handlers.contains(chatRoomApi.chatHandler)) {
                        multiUserChat.addHandler(chatRoomApi.chatHandler)
                    }
                } else {
                    if (!multiUserChat.handlers.contains(xmppGroupChatApi)) {
                        multiUserChat.addHandler(xmppGroupChatApi)
                    }
                }
                // File transfer events are wired only when the feature is on and the account does
                // not use push notifications (see isFtEnabledAccount); a null file transfer API
                // skips the step.
                if (isFtEnabledAccount(account)) { // Set file delivery
                    val xmppApiFileTransfer = XmppApiFileTransfer.get(it)
                    if (xmppApiFileTransfer != null && !xmppApiFileTransfer.handlers.contains(fileTransferApi)) {
                        xmppApiFileTransfer.addHandler(fileTransferApi)
                    }
                }
            }
        }
    }

    /** account was just deregistered  */
    private fun accountDisconnected(account: Account) {
        // Reverses accountConnected for the account's type. For XMPP, the chat room helper is
        // notified and every helper's per-account cache is cleared before the SDK handlers are
        // removed.
        if (account.type === EAccountType.Sip) {
            account.sdkSipAccount?.let {
                val sipInstantMessageApi = SipInstantMessageApi.get(it)
                sipInstantMessageApi?.also {
                    it.removeHandler(sipChatApi)
                }
            }
        } else if (account.type === EAccountType.Xmpp) {
            account.sdkXmppAccount?.let {
                chatRoomApi.accountDisconnected(it)
                xmppGroupChatApi.clearCacheForAccount(it)
                xmppChatApi.clearCacheForAccount(it)
                fileTransferApi.clearCacheForAccount(it)
                chatRoomApi.clearCacheForAccount(it)
                val xmppApiChat = XmppApiChat.get(it)
                if (null != xmppApiChat) {
                    xmppApiChat.removeHandler(xmppChatApi)
                }
                if (settings.getBool(ESetting.FeaturePersistentChatRooms)) {
                    XmppApiMultiUserChat.get(it)
                            .removeHandler(chatRoomApi.chatHandler)
                } else {
                    XmppApiMultiUserChat.get(it)
                            .removeHandler(xmppGroupChatApi)
                }
                // Evaluated again at disconnect time, so the file transfer handler is removed only
                // if the account still qualifies; contains is tested first, so a handler that was
                // never added is not removed.
                if (isFtEnabledAccount(account)) { // Unset file delivery
                    val xmppApiFileTransfer = XmppApiFileTransfer.get(it)
                    if (xmppApiFileTransfer != null && xmppApiFileTransfer.handlers.contains(fileTransferApi)) {
                        xmppApiFileTransfer.removeHandler(fileTransferApi)
                    }
                }
            }
        }
    }

    /**
     * Removed accounts go through the same teardown as a disconnect; added or changed accounts are
     * left to the channel state callbacks.
     */
    override fun onAccountsChanged(changes: AccountsChangeInfo) {
        for (account in changes.removedAccounts) {
            accountDisconnected(account)
        }
    }

    /**
     * Delegates based on the persistent chat rooms feature flag alone, the same flag that decides
     * the handler wiring in accountConnected.
     */
    override fun isGroupChatCapable(buddyKey: String): Boolean {
        return if (settings.getBool(ESetting.FeaturePersistentChatRooms)) {
            chatRoomApi.isGroupChatCapable(buddyKey)
        } else {
            xmppGroupChatApi.isGroupChatCapable(buddyKey)
        }
    }

    /**
     * Returns true without asking anything when the persistent chat rooms feature is off;
     * otherwise the chat room helper decides for this userAtDomain.
     */
    override fun isServiceAvailable(userAtDomain: String): Boolean {
        return (!settings.getBool(ESetting.FeaturePersistentChatRooms)
                || chatRoomApi.isServiceAvailable(userAtDomain))
    }

    override fun isActive(conversationId: Long): Boolean {
        val imData = getImData()
        val groupChatData = imData.getConversationById(conversationId)
        // Only XMPP group chats can be reported inactive, and only by the group helper; missing
        // conversations, one-to-one chats and other group kinds all report true.
        return if (groupChatData != null && groupChatData.isGroupChat) {
            if (groupChatData.isGroupXMPPChat) {
                xmppGroupChatApi.isGroupChatActive(conversationId)
            } else true
            // MUC group is always active
        } else {
            true
        }// default result
    }

    /**
     * Only XMPP group conversations accept added participants; for any other conversation the call
     * does nothing.
     */
    override fun addParticipants(conversation: ImConversationData, participantsSet: ParticipantsSet) {
        if (conversation.isGroupXMPPChat) {
            xmppGroupChatApi.addParticipants(conversation.id, participantsSet)
        }
    }

    /**
     * A null conversation yields false, a non-group conversation true, and any group conversation
     * is checked with the XMPP group helper.
     */
    override fun isParticipantActive(imConversationData: ImConversationData?, participant: Participant): Boolean {
        var ret = false
        if (imConversationData != null) {
            ret = if (imConversationData.isGroupChat()) {
                xmppGroupChatApi.isParticipantActive(imConversationData.id, participant)
            } else {
                true
            }
        }
        return ret
    }

    /**
     * Example: with FeatureFileTransfer on and the account's UsePushNotifications on, this returns
     * false, so no file transfer handler is added or removed for that account.
     */
    private fun isFtEnabledAccount(account: Account): Boolean {
        return settings.getBool(ESetting.FeatureFileTransfer) && !account.getBool(EAccountSetting.UsePushNotifications)
    }

    /**
     * Checks run in order: XMPP group chats first, then type 2 or SMS conversations through the
     * SIP helper, then type 1 through the XMPP helper. A null conversation or anything else gives
     * false.
     */
    override fun isTyping(imConversationData: ImConversationData?): Boolean {
        if (imConversationData != null) {
            if (imConversationData.isGroupXMPPChat) {
                return xmppGroupChatApi.isTyping(imConversationData.id)
            } else if (imConversationData.type == 2
                    || imConversationData.isSMSType) {
                return sipChatApi.isTyping(imConversationData.id)
            } else if (imConversationData.type == 1) {
                return xmppChatApi.isTyping(imConversationData.id)
            }
        }
        return false
    }

    /** Collab Chatroom Start  */
    /**
     * requires a registered xmpp account
     *
     * @param roomId
     * @param userName
     * @param password  or empty if no password
     */
    override fun initCollabChat(roomId: String, userName: String, password: String, account: Account): Single<Long> {
        // This guard runs before the chatRoomsEnabled choice, and the !! below depends on it. The
        // failure is delivered as an error Single rather than thrown, so subscribers receive it.
        if (account.sdkXmppAccount == null) {
            Log.w(TAG, "initCollabChat: xmppAccount = null, no registered xmpp account")
            //TODO exception
            return Single.error { Exception("initCollabChat: xmppAccount = null, no registered xmpp account") }
        }
        // chatRoomsEnabled needs all three settings, so turning on only the feature flag still
        // sends the request to the XMPP group helper.
        return if (chatRoomsEnabled()) {
            chatRoomApi.initCollabChat(roomId, userName, password, account.sdkXmppAccount!!)
        } else {
            xmppGroupChatApi.initCollabChat(roomId, userName, password, account.sdkXmppAccount!!)
        }
    }

    /**
     * Always goes to the XMPP group helper, even when persistent chat rooms are in use.
     */
    override fun leaveGroupChat(roomId: String) {
        xmppGroupChatApi.leaveGroupChat(roomId)
    }

    /**
     * A null message is ignored here rather than forwarded to the file transfer helper.
     */
    override fun acceptMessage(message: InstantMessageData?) {
        message?.also {
            fileTransferApi.acceptMessage(it)
        }
    }

    override fun rejectMessage(message: InstantMessageData?) {
        message?.also {
            fileTransferApi.rejectMessage(it)
        }
    }

    /**
     * Returns true only when the conversation exists, its account is registered with an SDK XMPP
     * account, and the helper reports success; the false argument is passed to
     * sendFilesAsSingleTransfer unchanged.
     */
    override fun sendFiles(selectedFiles: Array<String>, conversationId: Long): Boolean {
        val conversationData = getImData().getConversationById(conversationId)
        var isResult: Boolean = false
        if (conversationData != null) {
            val account: Account? = conversationData.getAccount(Controllers.get().accounts)
            if (account != null && account.state === ERegistrationState.Registered && account.sdkXmppAccount != null) {
                isResult = fileTransferApi.sendFilesAsSingleTransfer(selectedFiles, conversationData, false)
            }
        }
        return isResult
    }


    /**
     * The message is passed on even when null; the file transfer helper receives it as-is.
     */
    override fun incomingFileIsNotImage(message: InstantMessageData?) {
        fileTransferApi.incomingFileIsNotImage(message)
    }

    override fun incomingFileIsImage(message: InstantMessageData?) {
        fileTransferApi.incomingFileIsImage(message)
    }

    override fun retryTransfer(message: InstantMessageData) {
        fileTransferApi.retryTransfer(message)
    }

    companion object {
        const val LOCAL_MESSAGE_SEPARATOR = "|"

        // Invalid conversation ID value
        const val INVALID_CONVERSATION_ID = -1L
        const val COMPOSING_REFRESH_INTERVAL = 15
        /**
         * Equals the refresh interval times one, which is 15 in the same unit.
         */
        const val COMPOSING_IDLE_INTERVAL = COMPOSING_REFRESH_INTERVAL * 1

        // Participants event IDs
        const val PARTICIPANT_LOCAL_INVITED_EVENT_ID = "LOCAL_INVITED"
        const val PARTICIPANT_LOCAL_JOINED_EVENT_ID = "LOCAL_JOINED"
        const val PARTICIPANT_JOINED_EVENT_ID = "JOINED"
        const val PARTICIPANT_LEFT_EVENT_ID = "LEFT"
        const val PARTICIPANT_ADDED = "ADDED"
        const val TAG = "ChatApi"

        /**
         * Kept in the companion, so it is shared by every ChatApi, outlives any one instance, and
         * is not reset when mInstance is cleared.
         */
        private val mObservers = SyncObservableDelegate<IChatApiObserver>()

        /**
         * Class members.
         */
        @Volatile
        private var mInstance: ChatApi? = null
        /**
         * Guards creation and clearing of mInstance; getInstance, destroyInstance and destroy all
         * lock it.
         */
        private val mLock = Any()

        /**
         * Basic methods for the Java's singleton access.
         */
        fun getInstance(context: Context, settings: Settings, imExecutorService: ScheduledExecutorService): ChatApi {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside the lock stops two threads from each building one. The
            // arguments are used only on the first call; later calls return the existing instance
            // and ignore them.
            return mInstance ?: synchronized(mLock) {
                mInstance ?: ChatApi(context, settings, imExecutorService).also { mInstance = it }
            }
        }

        fun destroyInstance() {
            Log.d(TAG, "destroyInstance")
            synchronized(mLock) {
                // Calls destroy while holding mLock, and destroy re-enters the same lock to clear
                // mInstance. If there is no instance, nothing happens.
                mInstance?.let {
                    it.destroy()
                }
            }
        }
    }
}

/**
 * The account type comes from the conversation type via ImpsUtils, so the stored type decides
 * which of the accounts sharing this accountId is chosen.
 */
fun ImConversationData.getAccount(accCtrl: IAccountsCtrlActions): Account? {
    return accCtrl.getAccount(AccountsFilter.USER_AT_DOMAIN(this.accountId, ImpsUtils.getAccountTypeFromConversationType(type)))
}

/**
 * A chat room always resolves to an XMPP account with the room's accountId.
 */
fun ChatRoom.getAccount(accCtrl: IAccountsCtrlActions): Account? {
    return accCtrl.getAccount(AccountsFilter.USER_AT_DOMAIN(this.accountId, EAccountType.Xmpp))
}

/**
 * Uses only the first participant and must not be called on an empty set, because next() throws
 * there; sendMessage checks for emptiness before calling it.
 */
fun ParticipantsSet.getAccount(accCtrl: IAccountsCtrlActions): Account? {
    val p: Participant? = iterator().next()
    return if (p == null) null else accCtrl.getAccount(AccountsFilter.USER_AT_DOMAIN(p.account, BuddyKeyUtils.getAccountTypeFromBuddyKey(p.key)))
}
