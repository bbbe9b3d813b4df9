/*
 * Callback for typing state in a conversation identified by its id.
 */
package com.lanvino.common.controller.im;

public interface IChatEventsListener {

	void onComposing(long conversationId, boolean typing);

}
