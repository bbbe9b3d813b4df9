package com.lanvino.common.controller.im.dataprovider;

import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.uireusable.datatypes.MessageListItemData;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks the unread incoming messages between the first and the last visible list positions read,
 * in the conversation's or the chat room's storage. Runs on the IM executor.
 */
class SetVisibleMessagesTask implements Runnable {

	private final InstantMessageDataProvider mProvider;
	private final int mLast;
	private final int mFirst;

	SetVisibleMessagesTask(InstantMessageDataProvider provider, int lastVisibleItemPosition, int firstVisibleItemPosition) {
		mProvider = provider;
		mLast = lastVisibleItemPosition;
		mFirst = firstVisibleItemPosition;
	}

	@Override
	public void run() {
		List<MessageListItemData> list = mProvider.shownList(); // the positions are in the list shown, under a search too
		List<Long> ids = new ArrayList<>();
		for (int i = Math.max(mFirst, 0); i <= mLast && i < list.size(); i++) {
			MessageListItemData item = list.get(i);
			if (!item.isRead() && item.getMsgType() != MessageListItemData.MESSAGE_TYPE_DIVIDER) {
				item.setRead(true);
				ids.add(item.getId());
			}
		}
		if (ids.isEmpty())
			return;
		ImData imData = mProvider.getImData();
		if (mProvider.isChatRoom()) {
			List<Message> messages = imData.getChatRoomRepo().getMessagesWithIds(ids).blockingGet();
			imData.getChatRoomRepo().markRead(messages);
		} else {
			List<InstantMessageData> messages = new ArrayList<>();
			for (Long id : ids) {
				InstantMessageData message = imData.getMessageById(id);
				if (message != null)
					messages.add(message);
			}
			imData.markMessagesRead(messages);
		}
	}
}
