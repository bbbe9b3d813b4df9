/*
 * Locates a mention in message text by start index and length.
 */
package com.lanvino.common.controller.im.chatroom

data class Mention(val start: Int, val length: Int)
