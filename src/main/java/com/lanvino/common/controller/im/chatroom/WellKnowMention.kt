package com.lanvino.common.controller.im.chatroom

/**
 * Mentions recognized by their fixed text
 */
enum class WellKnowMention(val atText: String) {
	/**
	 * Matched against mention text ignoring case.
	 */
	Everyone("@everyone")
}
