/*
 * Wraps one conversation backed by a stored ChatRoom, by stored ImConversationData, or, before
 * either exists, by a temporary participant set and type code. Most properties check chatRoom
 * first, then imConversationData, then the temporary state, while id checks the stored
 * conversation before the chat room. setChatRoom and the conversation setter each clear the other
 * backing source. createConversation builds participants, looks up a stored match, then restores
 * the temporary type. Account lookups return null or an empty string once Controllers is destroyed
 * or while the id is -1.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.R
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet

class ExtendedConversationData(val context: Context) {
    private val TAG = "ExtendedConversationData"

    internal var chatRoom: ChatRoom? = null
    var imConversationData: ImConversationData? = null
        internal set
    /**
     * Type code consulted when the stored objects give none; the conversation setter resets it to
     * 0.
     */
    private var mTemporaryConversationType = 0

    var participantSet: ParticipantsSet = ParticipantsSet()
    var roomId: String? = null

    /**
     * Falls back to the participant set's serialized keys, so a conversation still being built by
     * createConversation already has a key.
     */
    val remoteKey: String
        get() {
            return if (chatRoom != null) chatRoom!!.chatKey
            else if (imConversationData != null) imConversationData!!.remoteKey
            else participantSet.getSerializedParticipantKeys()


        }
    internal var mConversationTitle = ""
    /**
     * Always false with a chat room; otherwise stored data decides, or two or more participants
     * do, so a temporary set of 2 keys gives true.
     */
    val isGroupChat: Boolean
        get() = chatRoom == null && (imConversationData != null && imConversationData!!.isGroupChat || participantSet.size > 1)
    /**
     * -1 means not created; a stored conversation's id wins over the chat room's.
     */
    val id: Long
        get() = if (imConversationData != null) imConversationData!!.id else if (chatRoom != null) chatRoom!!.id else -1

    /**
     * Without stored data, temporary codes 1, 2, 11 and 12 count as IM, even when a chat room is
     * set.
     */
    val isImType : Boolean
        get() = if (imConversationData != null) imConversationData!!.isImType else mTemporaryConversationType == 1 || mTemporaryConversationType == 2
                || mTemporaryConversationType == 12 || mTemporaryConversationType == 11

    /**
     * Without stored data, temporary codes 3, 4 and 13 count as SMS, but only when no chat room is
     * set.
     */
    val isSmsType : Boolean
        get() = if (imConversationData != null) imConversationData!!.isSMSType else chatRoom == null && (mTemporaryConversationType == 3 || mTemporaryConversationType == 13 || mTemporaryConversationType == 4)
    val isCreated : Boolean
        get() = id != -1L

    /**
     * Chat room type, then stored type, then temporary type; with both objects null and
     * setType(3), this returns 3.
     */
    val type: Int
        get() {
            Log.d(TAG, "chat room: " + (if (chatRoom != null) chatRoom!!.type else null) + " imConversationData: " + (if (imConversationData != null) imConversationData!!.type else null) + " temp data " + mTemporaryConversationType)
            val type: Int?
            if (chatRoom != null) {
                type = chatRoom!!.type.toInt()
            } else if (imConversationData != null) {
                type = imConversationData!!.type
            } else {
                type = null
            }
            return type ?: mTemporaryConversationType
        }


    fun setType(type: Int) {
        Log.d(TAG, "type: $type")
        mTemporaryConversationType = type
    }


    fun getFirstParticipant(): Buddy? {
        return if (!participantSet.isEmpty()) participantSet.getFirstParticipant() else null
    }

    val account: Account?
        get() {
            // A temporary conversation has no account even with a type set; chat rooms are always
            // looked up as XMPP, stored conversations derive the account type from their
            // conversation type.
            if (Controllers.isDestroyed() || !isCreated) return null
            if (chatRoom != null) return Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(chatRoom!!.accountId, EAccountType.Xmpp))
            return if (imConversationData != null) Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId, ImpsUtils.getAccountTypeFromConversationType(imConversationData!!.type))) else null
        }

    val accountId: String
        get() {
            var accountId = ""
            // Same precondition as account, giving an empty string instead of null.
            if (Controllers.isDestroyed() || !isCreated) return accountId
            if (chatRoom != null) return chatRoom!!.accountId
            return if (imConversationData != null) imConversationData!!.accountId else accountId
        }

    /**
     * Needs stored conversation data with a non-null id; the !! throws otherwise.
     */
    val isActive: Boolean
        get() = Controllers.get().im.chatApi.isActive(imConversationData!!.id!!)

    /**
     * Reads stored conversation data when id is not -1 and stored data is present; otherwise
     * returns -1.
     */
    val modTime: Long
        get() = if (this.isCreated && imConversationData != null) imConversationData!!.modTime else -1L

    val isSipType: Boolean
        get() {
        // Uses the resolved type, so a chat room's type counts as well.
        return type == 2 || type == 12
    }

    val isXMPPType: Boolean
        get() {
        // Also requires an id, so temporary types 1, 11 or 14 alone give false.
        return this.isCreated && (type == 1 || type == 11 || type == 14)
    }

    val conversationTitle: String
        get() {
            // A title from setChatRoom or setConversationText wins over the participant names.
            if (!TextUtils.isEmpty(mConversationTitle)) {
                return mConversationTitle!!
            }
            return participantSet.getParticipantsString()
        }
    var conversation: ImConversationData?
        get() = imConversationData
        set(conversation) {
            // Clears the chat room, title and temporary type so stored data alone decides; setting
            // null keeps the previous participants.
            Log.d(TAG, "conversation: " + conversation)
            chatRoom = null
            mConversationTitle = ""
            mTemporaryConversationType = 0
            imConversationData = conversation
            if (conversation != null) {
                participantSet = ParticipantsSet(conversation.participants)
            }
        }

    fun setChatRoom(chatRoom: ChatRoom) {
        imConversationData = null
        // A room in state LEFT gets the left-room text prefixed; participants and temporary type
        // stay unchanged.
        mConversationTitle = if (chatRoom.state === ChatRoomState.LEFT) context.getString(R.string.tLeftChatRoom) + " " + chatRoom.name else chatRoom.name
        this.chatRoom = chatRoom
    }

    fun getChatRoom(): ChatRoom? {
        return chatRoom
    }

    /**
     * Compared with the resolved type, so a chat room qualifies when its stored type converts to
     * -10.
     */
    val isChatRoom: Boolean
        get() = type == CHAT_ROOM_TYPE


    val isCollab: Boolean
        get() = type == 14

    fun createConversation(buddyKeyList: Iterable<String>, type: Int) {
        Log.d(TAG, "Conversation type: $type")

        mTemporaryConversationType = type
        // Replaces the set rather than adding to it, so participants from an earlier call are
        // dropped.
        participantSet = ParticipantsSet()

        for (key in buddyKeyList) {
            participantSet.add(Participant(key))
        }
        Log.d(TAG, "participantSet: " + participantSet.getSerializedParticipantKeys())

        // Looks up an existing conversation with the same serialized keys and type; if none is
        // found, the new participant set and the type are kept (setting conversation clears the
        // type), so a message sent before the conversation is stored goes out by them.
        val convData = Controllers.get().im.imData.getConversationByRemoteKeyAndType(participantSet.getSerializedParticipantKeys(), mTemporaryConversationType)
        Log.d(TAG, "imConversationData: $convData")
        conversation = convData
        mTemporaryConversationType = type
    }

    /**
     * Single-key form of the overload above.
     */
    fun createConversation(buddyKey: String, type: Int) {
        val buddyKeyList = ArrayList<String>()
        buddyKeyList.add(buddyKey)
        createConversation(buddyKeyList, type)
    }


    fun isParticipantActive(participant: Participant): Boolean {
        // Active only when the chat API reports it for the stored data and the participant is not
        // offline.
        return Controllers.get().im.chatApi.isParticipantActive(imConversationData, participant) && !participant.isOffline
    }

    fun setConversationText(conversationTitle: String) {
        mConversationTitle = conversationTitle
    }

    val isPrivateChatRoom: Boolean
        get() {
        // Requires a creation time above 0 and publicRoom false.
        return isChatRoom
                && (if (chatRoom != null) chatRoom!!.creationTime else 0L) > 0
                && chatRoom != null && !chatRoom!!.publicRoom
    }

    val isLeft: Boolean
        get() {
        // Requires the resolved chat room type and the chat room's state LEFT.
        return isChatRoom
                && (if (chatRoom != null) chatRoom!!.state else null) === ChatRoomState.LEFT
    }
    /**
     * @return buddy keys of all members and owners of the chat room
     */
    val allChatRoomMembers: Set<String>
        get() {
            if (chatRoom == null) {
                // Reported through CrashInDebug, then an empty set is returned.
                CrashInDebug.with(TAG, "chat room is null")
                return emptySet()
            }

            // Members come before owners in iteration order, and a key in both lists appears once.
            val allMembers = LinkedHashSet<String>()
            allMembers.addAll(chatRoom!!.members.setOfBuddyKeys)
            allMembers.addAll(chatRoom!!.owners.setOfBuddyKeys)

            return allMembers
        }

    companion object {
        const val CHAT_ROOM_TYPE = -10
    }
}
