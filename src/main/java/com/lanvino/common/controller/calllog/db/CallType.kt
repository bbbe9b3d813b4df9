package com.lanvino.common.controller.calllog.db

/**
 * Kind of a call-log entry; stored by name in the call_type column.
 */
enum class CallType {
    MISSED,
    INCOMING,
    OUTGOING,
    CONFERENCE,
    VOICE_MAIL
}
