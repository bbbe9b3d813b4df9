/*
 * Read-only pair of strings, a name and its value, that compares equal by both.
 */
package com.lanvino.common.controller.im.chatroom

data class XmppStorageData(val name: String, val value: String)
