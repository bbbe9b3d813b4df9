/*
 * Declares a single top-level integer constant, 300, for this package.
 */
package com.lanvino.common.controller.im.chatroom

const val MAX_HISTORY_FETCH_MESSAGES = 300
