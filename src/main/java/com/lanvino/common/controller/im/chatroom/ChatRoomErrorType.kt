package com.lanvino.common.controller.im.chatroom

/** Different types of errors during the join of a chat room */
enum class ChatRoomErrorType {
    /**
     * Means no failure occurred, so a ChatRoomErrorType value can always be supplied instead of
     * null.
     */
    NO_ERROR,

    /** A password for the MUC is required to enter */
    PASSWORD_REQUIRED,

    /** Indicates the user is banned from the MUC */
    USER_BANNED,

    /** The room doesn't (or no longer) exists on the server */
    ROOM_NOT_FOUND,

    /** The user is not allowed to create a MUC */
    CREATION_RESTRICTED,

    /** The MUC requires the user to have a reserved nickname */
    RESERVED_NICKNAME_REQUIRED,

    /** The MUC requires the user to be a member */
    NOT_A_MEMBER,

    /** The nickname is already in use */
    NICKNAME_CONFLICT,

    /** The max user count in the MUC has been reached */
    MAX_USER_REACHED,

    /** Other error, see message */
    OTHER
}
