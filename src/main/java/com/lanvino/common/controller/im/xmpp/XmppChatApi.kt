/*
 * Connects an XMPP chat SDK to the app's IM store (`ImData`), in both directions. `XmppChatCache`
 * links each SDK chat to an account, a remote address and a stored conversation id. An `ImData`
 * observer keeps those ids current as conversations are added or removed. On the way out,
 * `sendMessage` opens a chat if needed, sends, and stores the message under a temporary
 * "PENDING-<handle>" id; the send, delivery and display callbacks then move its status forward
 * through `mTemporaryOutgoingIds`. On the way in, `onNewMessage` accepts unknown chats, resolves
 * the conversation, stores the message, and `putConversation` creates the conversation row when
 * none exists.
 */
package com.lanvino.common.controller.im.xmpp

import android.text.TextUtils
import android.util.SparseArray

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImDataObserverAdapter
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.getObfuscatedText
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppChat
import com.counterpath.sdk.handler.XmppChatHandler
import com.counterpath.sdk.pb.Xmppchat

import io.reactivex.functions.Consumer

import java.util.Date

class XmppChatApi : XmppChatHandler {
    /**
     * Holds each tracked chat with its account, remote address, conversation id and typing state;
     * -1 is the conversation id for "not resolved yet".
     */
    private val mXmppChatCache = XmppChatCache()
    /**
     * Maps an SDK send handle to the server message id; it is filled on send success, read by the
     * delivered, error and displayed callbacks, and only removed on displayed.
     */
    private val mTemporaryOutgoingIds = SparseArray<String>()

    private val imData: ImData
        get() = Controllers.get().im.imData

    /**
     * Keeps the cache's conversation ids in step with rows that appear in or leave `ImData`.
     */
    private val mImObserverAdapter = object : ImDataObserverAdapter() {
        override fun onConversationRemoved(conversation: ImConversationData) {
            super.onConversationRemoved(conversation)
            // Drops cache entries tied to the removed conversation; `!!` throws if the row has no
            // id.
            mXmppChatCache.removeByConversationId(conversation.id!!)
        }

        override fun onConversationAdded(conversation: ImConversationData) {
            // Only type 1 conversations are mapped, using the participants string as the cache
            // key.
            if (conversation.type == 1) {
                mXmppChatCache.updateConversationId(conversation.participants, conversation.id!!)
            }
        }
    }

    /**
     * Registration is static on `ImData`, so `destroy` must detach it, or the observer stays
     * attached.
     */
    init {
        ImData.attachObserver(mImObserverAdapter)
    }

    fun destroy() {
        mXmppChatCache.clear()
        ImData.detachObserver(mImObserverAdapter)
        mSyntheticComposingObservable.destroy()
    }

    /**
     * Does nothing when no chat is cached for the conversation; when typing it passes 15 for both
     * arguments, otherwise 0.
     */
    fun setComposingMessage(conversationId: Long, isTyping: Boolean) {
        val xmppChat = mXmppChatCache.getXmppChat(conversationId) ?: return
        xmppChat.setComposingMessage(if (isTyping) 15 else 0, if (isTyping) 15 else 0)
    }

    /**
     * Returns false when the address, account or message is null, or no chat can be found after
     * trying to create one; true means the message was handed to the SDK and stored, not that it
     * was delivered.
     */
    fun sendMessage(participant: Participant, account: XmppAccount?, message: String?): Boolean {
        if (participant.remoteAddress == null || account == null || message == null) {
            Log.d(TAG, "sendMessage: unable to send message")
            return false
        }

        // Chats are created lazily on the first send to a remote address.
        if (!mXmppChatCache.isContaining(account, participant.remoteAddress)) {
            val remoteAddress = participant.remoteAddress
            startNewConversation(remoteAddress, account)
        }

        val xmppChat = mXmppChatCache.getXmppChat(account, participant.remoteAddress) ?: return false

        // If the cache has no id yet, it falls back to a database lookup by `participant.key` and
        // type 1, and writes the result back even when it is still -1.
        var conversationId = mXmppChatCache.getConversationId(xmppChat)
        if (conversationId == -1L) {
            val conversationByRemoteKeyAndType = imData.getConversationByRemoteKeyAndType(participant.key, 1)
            if (conversationByRemoteKeyAndType != null) {
                conversationId = conversationByRemoteKeyAndType.id!!
            }
            mXmppChatCache.updateConversationId(participant.key, conversationId)
        }

        // The returned integer handle is what the later send-result callbacks report in their
        // `message` field.
        val handle = xmppChat.sendMessage(message)
        Log.d(TAG, "sendMessage: id $handle")

        val timeStamp = Date().time
        // Example: handle 7 gives the external id "PENDING-7", which `onSendMessageSuccess` and
        // `onSendMessageFailure` rebuild to find this row.
        val data = InstantMessageData.InstantMessageDataBuilder()
                .setMessage(message)
                .setConversationId(conversationId)
                .setStatus(1)
                .setTime(timeStamp)
                .setModTime(timeStamp)
                .setRemoteAddress(participant.remoteAddress)
                .setExternalId(getTemporaryId(handle))
                .createInstantMessageData()

        // Without a known conversation id, the overload that also takes `participant.key` is used.
        if (conversationId == -1L) {
            imData.addMessage(data, participant.key)
        } else {
            imData.addMessage(data)
        }

        return true
    }

    private fun getTemporaryId(messageId: Int): String {
        return String.format("PENDING-%s", messageId)
    }

    /**
     * The chat is cached before `putConversation` runs, because `putConversation` reads this
     * chat's cache info to decide whether a row is already being saved.
     */
    fun startNewConversation(remoteAdress: String, account: XmppAccount) {
        val xmppChat = XmppApiChat.get(account).newChat()
        xmppChat.addParticipant(remoteAdress)
        xmppChat.start()
        mXmppChatCache.addXmppChat(account, remoteAdress, xmppChat)
        putConversation(xmppChat, remoteAdress)
    }

    /**
     * Gives false for conversations with no cached chat.
     */
    fun isTyping(conversationId: Long): Boolean {
        val info = mXmppChatCache.getInfo(conversationId)
        return info?.isTyping ?: false
    }

    /**
     * Does nothing for an untracked buddy; otherwise it ends the SDK chat and then forgets it.
     */
    fun endConversation(buddy: String, account: XmppAccount) {
        val chat = mXmppChatCache.getXmppChat(account, buddy) ?: return
        chat.end()
        mXmppChatCache.remove(chat)
    }

    /**
     * Only accepts and caches chats that are not tracked yet, so a chat already in the cache is
     * not accepted twice.
     */
    override fun onNewChat(xmppChat: XmppChat, newChatEvent: Xmppchat.XmppChatEvents.NewChatEvent) {
        if (!mXmppChatCache.isContaining(xmppChat)) {
            xmppChat.accept()
            mXmppChatCache.addXmppChat(xmppChat.api.account, newChatEvent.remote, xmppChat)
        }
    }

    override fun onChatEnded(xmppChat: XmppChat, chatEndedEvent: Xmppchat.XmppChatEvents.ChatEndedEvent) {
        mXmppChatCache.remove(xmppChat)
        Log.d(TAG, "ChatEnded " + chatEndedEvent.xmppChatHandle)
    }

    override fun onNewMessage(xmppChat: XmppChat, newMessageEvent: Xmppchat.XmppChatEvents.NewMessageEvent) {
        // The event splits time into seconds and milliseconds; for example, 12 s and 345 ms give
        // 12345 ms.
        val time = newMessageEvent.timestamp * 1000 + newMessageEvent.millisecond
        Log.d(TAG, "OnNewMessage:${newMessageEvent.messageId} time: $time")
        // The key comes from the account and the sender, so it can be computed before the chat is
        // cached.
        val key = mXmppChatCache.getKey(xmppChat.api.account, newMessageEvent.from)
        // A message can arrive for a chat that was never announced through `onNewChat`, so it is
        // accepted and cached here as well.
        if (!mXmppChatCache.isContaining(xmppChat)) {
            xmppChat.accept()
            mXmppChatCache.addXmppChat(xmppChat.api.account, newMessageEvent.from, xmppChat)
        }
        var conversationId = mXmppChatCache.getConversationId(xmppChat)
        var data: ImConversationData? = null
        // A cache miss is resolved through the database, and any id found is stored back in the
        // cache.
        if (conversationId == -1L) {
            data = imData.getConversationByRemoteKeyAndType(key, 1)
            if (data != null && data.id != -1L) {
                mXmppChatCache.updateConversationId(key, data.id!!)
                conversationId = data.id!!
            }
        }
        // When the cache already gave an id, the row is loaded to confirm it still exists.
        if (data == null && conversationId != -1L) {
            data = imData.getConversationById(conversationId)
        }

        var messageId = newMessageEvent.messageId
        // An empty server id is replaced with "Fake: " plus the current milliseconds, so the
        // stored external id is never empty.
        if (TextUtils.isEmpty(messageId)) {
            messageId = "Fake: ${System.currentTimeMillis()}"
        }

        val incomingMessage = InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(conversationId)
                .setRemoteAddress(newMessageEvent.from)
                .setStatus(10)
                .setMessage(newMessageEvent.messageContent)
                .setExternalId(messageId)
                .setTime(time)
                .setModTime(time)
                .setXmppThreadId(newMessageEvent.threadId)
                .createInstantMessageData()

        Log.d(TAG, "Incoming message: ${incomingMessage.getObfuscatedText()} extId: ${incomingMessage.externalId}")

        // The cached id points at a missing row, so the message is stored without a conversation
        // and the mismatch is reported through `CrashInDebug`.
        if (data == null && conversationId != -1L) {
            incomingMessage.setConversationId(-1)
            CrashInDebug.with(TAG, "Cache is invalid: $conversationId")
        }

        if (data == null) {
            imData.addMessage(incomingMessage, key)
        } else {
            imData.addMessage(incomingMessage)
        }

        // Runs after the message is stored, creating the conversation row if the lookup found
        // none.
        putConversation(xmppChat, newMessageEvent.from)
    }

    override fun onIsComposingMessage(xmppChat: XmppChat, isComposingMessageEvent: Xmppchat.XmppChatEvents.IsComposingMessageEvent) {
        // Typing events for untracked chats are ignored.
        val xmppChatInfo = mXmppChatCache.getXmppChatInfo(xmppChat) ?: return
        // Only state 2 counts as typing; any other state counts as not typing.
        val isTyping = (isComposingMessageEvent.state == 2) || false
        // The synthetic observable's consumer later calls `applyIsComposing` with false for this
        // chat.
        mSyntheticComposingObservable.notifyOfComposingState(xmppChatInfo, isTyping)
        applyIsComposing(xmppChatInfo, isTyping)
    }

    /**
     * Stores the flag that `isTyping` reads, and forwards it to `ImData` under the cached
     * conversation id.
     */
    private fun applyIsComposing(chatInfo: XmppChatInfo, isComposing: Boolean) {
        chatInfo.isTyping = isComposing
        imData.onComposing(chatInfo.conversationId, isComposing)
    }

    /**
     * Here `message` is the send handle and `messageId` is the server id; the mapping is recorded
     * before the lookup, so delivery events can resolve even if the local row is missing.
     */
    override fun onSendMessageSuccess(xmppChat: XmppChat, sendMessageSuccessEvent: Xmppchat.XmppChatEvents.SendMessageSuccessEvent) {
        Log.d(TAG, "onSendMessageSuccess: id${sendMessageSuccessEvent.messageId} Handle id: ${sendMessageSuccessEvent.message}")
        val temporaryId = getTemporaryId(sendMessageSuccessEvent.message)
        mTemporaryOutgoingIds.put(sendMessageSuccessEvent.message, sendMessageSuccessEvent.messageId)
        val messageByExternalId = imData.getMessageByExternalId(temporaryId)


        if (messageByExternalId != null) {
            // The temporary id is replaced by the server id, which is why the delivery callbacks
            // look rows up by `serverOutgoingId`.
            messageByExternalId.status = 2
            messageByExternalId.externalId = sendMessageSuccessEvent.messageId
            imData.updateMessage(messageByExternalId)
            Log.d(TAG, "onSendMessageSuccess: ${messageByExternalId.getObfuscatedText()} extId: ${messageByExternalId.externalId}")
        }
    }

    /**
     * A failed send records no mapping, so no delivery or display event can find this message
     * later.
     */
    override fun onSendMessageFailure(xmppChat: XmppChat, sendMessageFailureEvent: Xmppchat.XmppChatEvents.SendMessageFailureEvent) {
        Log.d(TAG, "onSendMessageFailure: ${sendMessageFailureEvent.message}")
        val temporaryId = getTemporaryId(sendMessageFailureEvent.message)
        val messageByExternalId = imData.getMessageByExternalId(temporaryId)

        if (messageByExternalId != null) {
            messageByExternalId.status = 3
            imData.updateMessage(messageByExternalId)
        }
    }

    /**
     * Depends on the mapping recorded at send success; without it the event is only logged.
     */
    override fun onMessageDelivered(xmppChat: XmppChat, messageDeliveredEvent: Xmppchat.XmppChatEvents.MessageDeliveredEvent) {
        Log.d(TAG, "onMessageDelivered: status${messageDeliveredEvent.messageDeliveryStatus} Hendle id: ${messageDeliveredEvent.message}")
        // Mark as delivered, don't remove temporary id.
        val serverOutgoingId = mTemporaryOutgoingIds.get(messageDeliveredEvent.message)
        if (serverOutgoingId != null) {
            val messageByExternalId = imData.getMessageByExternalId(serverOutgoingId)
            if (messageByExternalId != null) {
                Log.d(TAG, "onMessageDelivered: ${messageByExternalId.getObfuscatedText()} extId: ${messageByExternalId.externalId}")
                messageByExternalId.status = 4
                imData.updateMessage(messageByExternalId)
            }
        }
    }

    /**
     * Same lookup as for delivered, but it sets status 5.
     */
    override fun onMessageDeliveryError(xmppChat: XmppChat, messageDeliveryErrorEvent: Xmppchat.XmppChatEvents.MessageDeliveryErrorEvent) {
        Log.d(TAG,
                "onMessageDeliveryError: " + messageDeliveryErrorEvent.messageDeliveryStatus)
        val serverOutgoingId = mTemporaryOutgoingIds.get(messageDeliveryErrorEvent.message)
        if (serverOutgoingId != null) {
            val messageByExternalId = imData.getMessageByExternalId(serverOutgoingId)

            if (messageByExternalId != null) {
                Log.d(TAG, "onMessageDeliveryError: ${messageByExternalId.getObfuscatedText()} extId: ${messageByExternalId.externalId}")
                messageByExternalId.status = 5
                imData.updateMessage(messageByExternalId)
            }
        }
    }

    /**
     * Sets status 6 and removes the mapping, so any delivered or error event that arrives
     * afterwards for this handle is ignored.
     */
    override fun onMessageDisplayed(xmppChat: XmppChat, messageDisplayedEvent: Xmppchat.XmppChatEvents.MessageDisplayedEvent) {
        Log.d(TAG, "onMessageDisplayed: ")
        val serverOutgoingId = mTemporaryOutgoingIds.get(messageDisplayedEvent.message)
        if (serverOutgoingId != null) {
            val messageByExternalId = imData.getMessageByExternalId(serverOutgoingId)
            if (messageByExternalId != null) {
                messageByExternalId.status = 6
                imData.updateMessage(messageByExternalId)
            }
            mTemporaryOutgoingIds.remove(messageDisplayedEvent.message)
        }
    }

    /**
     * Log only; no stored state changes.
     */
    override fun onNotifyMessageDeliveredSuccess(xmppChat: XmppChat, notifyMessageDeliveredSuccessEvent: Xmppchat.XmppChatEvents.NotifyMessageDeliveredSuccessEvent) {
        Log.d(TAG, "onNotifyMessageDeliveredSuccess: ")
    }

    override fun onNotifyMessageDisplayedSuccess(xmppChat: XmppChat, notifyMessageDisplayedSuccessEvent: Xmppchat.XmppChatEvents.NotifyMessageDisplayedSuccessEvent) {
        Log.d(TAG, "onNotifyMessageDisplayedSuccess: ")
    }

    override fun onValidateChatHandleResult(xmppChat: XmppChat, validateChatHandleResultEvent: Xmppchat.XmppChatEvents.ValidateChatHandleResultEvent) {
        Log.d(TAG, "onValidateChatHandleResult: ")
    }

    override fun onError(xmppChat: XmppChat, errorEvent: Xmppchat.XmppChatEvents.ErrorEvent) {
        Log.d(TAG, "onError: " + errorEvent.errorText)
    }

    /**
     * The account id is "username@domain", and together with the remote address it forms the buddy
     * key used for both the conversation and the buddy lookup.
     */
    private fun putConversation(xmppChat: XmppChat, remoteAddress: String) {
        val account = xmppChat.api.account
        val accountId = account.settings.username + "@" + account.settings.domain
        val newBuddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, remoteAddress)
        val conversationByRemoteKeyAndType = imData.getConversationByRemoteKeyAndType(newBuddyKey, 1)
        val buddy = Controllers.get().buddy.getBuddyByNewKey(newBuddyKey)

        val xmppChatInfo = mXmppChatCache.getXmppChatInfo(xmppChat)

        // Inserts only when no row exists and this chat has not started a save; the flag stops a
        // second insert for the same chat before the new row can be found.
        if (conversationByRemoteKeyAndType == null && (xmppChatInfo == null || !xmppChatInfo.isDbSavingInitiated)) {
            val conversationData = ImConversationData.ImConversationDataBuilder()
                    .setAccountId(accountId)
                    .setDisplayName(buddy?.displayName ?: "")
                    .setModTime(Date().time)
                    .setType(1)
                    .setParticipants(newBuddyKey)
                    .setRemoteKey(newBuddyKey)
                    .createImConversationData()

            imData.addConversation(conversationData!!)

            // If the chat is not cached, nothing is marked, so a later call may insert again.
            xmppChatInfo?.dbSavinginitiated()

        } else {
            // When a row exists, the cache gets its id; otherwise the cache is set to -1, because
            // a save is already under way.
            mXmppChatCache.updateConversationId(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, remoteAddress),
                    if (conversationByRemoteKeyAndType != null) conversationByRemoteKeyAndType.id!! else -1L)
        }
    }

    /**
     * The consumer clears typing state through the same path as a real "stopped composing" event.
     */
    private val mSyntheticComposingObservable = SyntheticComposingObservable(Consumer { xmppChatInfo -> applyIsComposing(xmppChatInfo, false) })

    /**
     * Drops only the cached chats that belong to this account.
     */
    fun clearCacheForAccount(xmppAccount: XmppAccount) {
        mXmppChatCache.clear(xmppAccount)
    }

    companion object {
        private var TAG = "XmppChatApi"
    }

}
