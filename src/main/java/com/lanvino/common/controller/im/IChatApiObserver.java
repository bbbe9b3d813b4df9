/*
 * Callbacks from the chat API for typing state, failed message delivery with an error code and
 * reason, and room availability changes.
 */
package com.lanvino.common.controller.im;

public interface IChatApiObserver {
	public void onComposing(long id, boolean isComposing);
	public void onMessageDeliveryFailed(int errorCode, String errorReason, long messageId);
	public void onRoomStatusChange(String roomName, boolean isUnavailable);
}
