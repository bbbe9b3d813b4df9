package com.lanvino.common.uireusable.datatypes

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.text.format.DateUtils
import com.lanvino.common.R
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.collaboration.utils.matcher.tryFindBuddyByAddress
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.chatroom.getAvatarColor
import com.lanvino.common.controller.im.chatroom.LoggedInUserMentionDetector
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import java.text.SimpleDateFormat
import java.util.Date

@SuppressLint("SimpleDateFormat")
class ConversationListItemData : IdentifiableDataItem {
    var firstName = ""
    var lastName = ""
    var mucName = ""
    var roomDescription = ""
    var lastMessageText = ""
    var lastMessageDate = ""
    var creationDate = ""
    var joinDate = ""
    var state = ChatRoomState.ACTIVE

    var backgroundColor = -0x1

    var id: Long = 0

    var type = 0
    var sessionKey: String = ""
    var accountId: String = ""
    var isSMS = false
    var isMultiUserChat = false
    var isPrivate = false
    var isChatRoom = false
    var isGcActive = false
    var isUserOwner = false
    var isContactMatched = false
    var statusResId = 0
    var modificationTime: Long = 0
    var noOfUnreadMsgs = 0
    var isMentioned = false
    var owner: Participant? = null
    var avatar: Bitmap? = null
    var hasBuddy = false

    @SuppressLint("SimpleDateFormat")
    constructor(context: Context, data: ImConversationData) {
        id = data.id!!
        type = data.type
        accountId = data.accountId!!
        sessionKey = ""
        isSMS = data.isSMSType
        isChatRoom = false
        val participants = ParticipantsSet(data.participants)
        if (!data.isGroupChat) {
            if (data.isSMSType) statusResId = R.drawable.im_sms_icon

            var contact: Buddy? = null
            var participant: Participant? = null
            if (participants.size > 0) {
                participant = participants.iterator().next()
                if (Controllers.get().settings.getBool(ESetting.FeatureGenband)) {
                    val friendDataObject = FriendUtils.getFriendByKey(participant!!.key)
                    if (friendDataObject != null) {
                        avatar = friendDataObject.loadedPhotoBitmap
                        statusResId = if (friendDataObject.presence != null) friendDataObject.presence!!
                                .status.iconResourceId else EPresenceStatus.Unknown.iconResourceId
                    }
                }
                contact = Controllers.get().buddy.getBuddyByNewKey(participant!!.key)

                //try to find contact by participant address
                if (contact == null) {
                    contact = tryFindBuddyByAddress(Controllers.get().buddy.allBuddies, participant.remoteAddress)
                }
            }
            if (contact == null) {
                val displayName = data.displayName
                val trimmedDisplayName = displayName.trim { it <= ' ' }
                if (!TextUtils.isEmpty(trimmedDisplayName)) {
                    if (trimmedDisplayName.contains(" ")) {
                        val firstSpace = trimmedDisplayName.indexOf(" ")
                        firstName = trimmedDisplayName.substring(0, firstSpace)
                        lastName = trimmedDisplayName.substring(trimmedDisplayName.indexOf(" "))
                    } else {
                        firstName = trimmedDisplayName
                    }
                } else {
                    firstName = if (participant != null) participant.name else ""
                }
            } else {
                hasBuddy = true
                firstName = contact.firstName
                lastName = contact.lastName
                if (!data.isSMSType) {
                    statusResId = if (contact.presence != null) contact.presence!!
                            .status.iconResourceId else EPresenceStatus.Unknown.iconResourceId
                }
                avatar = contact.avatarIcon
            }
        } else {
            mucName = participants.getShortParticipantList(context)
            isMultiUserChat = true
            isGcActive = Controllers.get().im.chatApi.isActive(data.id!!)
            statusResId = if (isGcActive) R.drawable.icon_group_available else R.drawable.icon_group_disabled
        }
        val lastMessage = Controllers.get().im.imData.getLastMessageForConversation(id)
        if (lastMessage != null) {
            val roomInfo = ImHelper.parseRoomInvite(lastMessage.message)
            lastMessageText = if (roomInfo != null) context.getString(R.string.tInvitedYouToTheRoom, roomInfo.second) ?: lastMessage.message
                    else if (lastMessage.status == 20) ImHelper.formatLocalMessage(context, lastMessage.message) else lastMessage.message
            lastMessageDate = DateUtils.getRelativeTimeSpanString(lastMessage.time, System.currentTimeMillis(),
                    DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE).toString()
        }
        modificationTime = data.modTime
    }

    constructor(context: Context, data: ChatRoom) {
        id = data.id
        type = -10
        sessionKey = data.chatKey
        accountId = data.accountId
        isSMS = false
        mucName = data.name
        isMultiUserChat = true
        isPrivate = !data.publicRoom
        isChatRoom = true
        state = data.state
        isGcActive = Controllers.get().im.chatApi.isActive(data.id)
        isUserOwner = data.isUserOwner
        statusResId = if (isGcActive) R.drawable.icon_group_available else R.drawable.icon_group_disabled
        val df = SimpleDateFormat("HH:mm")
        creationDate = context.getString(R.string.tChatRoomCreatedTime,
                DateUtils.getRelativeTimeSpanString(data.creationTime, System.currentTimeMillis(),
                        DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE),
                df.format(Date(data.creationTime)))
        joinDate = context.getString(R.string.tChatRoomJoinedTime,
                DateUtils.getRelativeTimeSpanString(data.joinTime, System.currentTimeMillis(),
                        DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE),
                df.format(Date(data.joinTime)))

        val lastMessage = Controllers.get().im.getImData().chatRoomRepo.getLastMessageForChatRoom(id).blockingGet()
        if (lastMessage != null && lastMessage.status != 20) {
            lastMessageText = (if (lastMessage!!.isOutgoing) context.resources.getString(R.string.tMe)
            else {
                val remoteAddress = lastMessage.remoteAddress
                val buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, remoteAddress)
                BriaGraph.buddyCtrl.getBuddyByNewKey(buddyKey)?.displayName ?: remoteAddress
            }) + ": " + lastMessage.text
            lastMessageDate = DateUtils.getRelativeTimeSpanString(lastMessage.creationTime, System.currentTimeMillis(),
                    DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE).toString()
        }
        roomDescription = data.description
        backgroundColor = data.getAvatarColor()
        modificationTime = data.modTime
        val unreadMessagesForChatRoom = BriaGraph.chatRoomRepo.getUnreadMessagesForChatRoom(data.id).blockingGet()
        noOfUnreadMsgs = unreadMessagesForChatRoom.size
        for (message in unreadMessagesForChatRoom) {
            if (LoggedInUserMentionDetector.isLoggedInUserMentioned(message, data)) {
                isMentioned = true
                break
            }
        }
        owner = data.owners.first
    }

    fun updateDisplayData(contactName: String?, avatar: Bitmap?) {
        avatar?.let { this.avatar = it }
        contactName?.let {
            if (it.contains(" ")) {
                firstName = it.substring(0, it.indexOf(" "))
                lastName = it.substring(it.indexOf(" "))
            } else {
                firstName = it
            }
        }
    }

    override fun getUniqueIdentifier(): String = id.toString()
}
