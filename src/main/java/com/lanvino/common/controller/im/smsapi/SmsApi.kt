/*
 * Opens SMS API conversations and queues outgoing texts in the IM store. Both public calls go
 * through putConversation. It builds the buddy key from the account's user@domain and the number,
 * then returns the stored conversation with that key and type or adds a new one. sendMessage then
 * stores the text with status 1 (pending) under a fresh random external id, so that remote sync
 * can send it.
 */
package com.lanvino.common.controller.im.smsapi

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import java.util.UUID

/**
 * SMS over an SMS API account. Such an account is served by remote sync: a message stored here
 * as pending goes out through the remote storage (RemoteStorageImDataObserver), which also brings
 * the incoming ones.
 */
class SmsApi {

    /**
     * Looked up through Controllers on every access rather than kept in a field.
     */
    private val imData
        get() = Controllers.get().im.imData

    fun startNewConversation(remoteAddress: String, account: Account?, type: Int) {
        // Without a given account the primary one is used; with neither, nothing is stored.
        val owner = account ?: Controllers.get().accounts.primaryAccount
        if (owner == null) {
            Log.w(TAG, "startNewConversation: no account")
            return
        }
        putConversation(ImpsUtils.getUserAtDomainForAccount(owner), remoteAddress, type)
    }

    fun sendMessage(participant: Participant, account: Account, message: String) {
        val accountId = ImpsUtils.getUserAtDomainForAccount(account)
        // Type 4 is fixed here for SMS API conversations; the participant's key is turned into an
        // IM address before the buddy key is built.
        val conversation = putConversation(accountId, BuddyKeyUtils.getImAdressFromNewBuddyKey(participant.key), 4)
        val now = System.currentTimeMillis()
        // Status 1 is not incoming, so createInstantMessageData marks the message read; a
        // conversation without an id gives -1, the same as the builder's default.
        val data = InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(conversation.id ?: -1L)
                .setRemoteAddress(participant.remoteAddress)
                .setStatus(1)
                .setMessage(message)
                .setExternalId(UUID.randomUUID().toString())
                .setTime(now)
                .setModTime(now)
                .createInstantMessageData()
        imData.addMessage(data, conversation.remoteKey)
    }

    /** The conversation with the number, added when there is none. */
    private fun putConversation(accountId: String, remoteAddress: String, type: Int): ImConversationData {
        val buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.SmsApi, accountId, remoteAddress)
        // The lookup uses both key and type, so the same number can have a separate conversation
        // of another type.
        val existing = imData.getConversationByRemoteKeyAndType(buddyKey, type)
        if (existing != null) return existing
        // The display name is empty when no buddy is known for the key.
        val conversation = ImConversationData.ImConversationDataBuilder()
                .setAccountId(accountId)
                .setDisplayName(Controllers.get().buddy.getBuddyByNewKey(buddyKey)?.displayName ?: "")
                .setModTime(System.currentTimeMillis())
                .setType(type)
                .setParticipants(buddyKey)
                .setRemoteKey(buddyKey)
                .createImConversationData()
        imData.addConversation(conversation)
        return conversation
    }

    companion object {
        private const val TAG = "SmsApi"
    }
}
