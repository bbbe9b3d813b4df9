/*
 * Checks a chat room's name, description and topic against fixed length limits and a non-blank
 * name rule, collecting every failure rather than stopping at the first, each tied to its property
 * and a localized message.
 */
package com.lanvino.common.controller.im.chatroom

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.validation.ValidationFailure
import com.lanvino.common.validation.ValidationResult

object ChatRoomFieldValidator {

    private const val MAX_ROOM_NAME_SIZE = 40
    private const val MAX_ROOM_DESCRIPTION_SIZE = 140
    private const val MAX_ROOM_TOPIC_SIZE = 140

    private const val INVALID_CHARS = "\"&'/:<>@"

    /**
     * Takes [ChatRoom] and validates its name, description and topic
     */
    fun validate(chatRoom: ChatRoom, context: Context): ValidationResult<ChatRoom> {
        val failures = mutableListOf<ValidationFailure<ChatRoom>>()

        // Both name checks run independently, so a name of 41 spaces reports both blank and too
        // long.
        if (chatRoom.name.isBlank()) failures.add(
            ValidationFailure(ChatRoom::name,
                context.getString(R.string.tChatRoomEmptyError))
        )

        // Limit is inclusive: 40 characters pass, 41 fail; the limit also fills the message format
        // argument.
        if (chatRoom.name.length > MAX_ROOM_NAME_SIZE)
            failures.add(ValidationFailure(ChatRoom::name,
                context.getString(R.string.tChatRoomNameTooLong, MAX_ROOM_NAME_SIZE)))

        if (chatRoom.description.length > MAX_ROOM_DESCRIPTION_SIZE)
            failures.add(ValidationFailure(ChatRoom::description,
                context.getString(R.string.tChatRoomDescriptionTooLong, MAX_ROOM_DESCRIPTION_SIZE)))

        if (chatRoom.topic.length > MAX_ROOM_TOPIC_SIZE)
            failures.add(ValidationFailure(ChatRoom::topic,
                context.getString(R.string.tChatRoomTopicTooLong, MAX_ROOM_TOPIC_SIZE)))


        return ValidationResult(failures)
    }
}
