/*
 * Chat participant key for the SMS API, holding a single string.
 */
package com.lanvino.common.controller.im

data class SmsApiChatParticipantKey(

        val x: String

) : ChatParticipantKey()
