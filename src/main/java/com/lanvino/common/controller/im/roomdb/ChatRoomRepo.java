package com.lanvino.common.controller.im.roomdb;

import android.support.annotation.Nullable;

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.Message;

import java.util.List;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.Subject;

/**
 * The stored chat rooms and their messages of the current owner, the server's room list and the
 * room participants' names; each change is published on its subject.
 */
public interface ChatRoomRepo {
	Subject<List<ChatRoom>> getOnRoomAddedObservable();
	Subject<List<ChatRoom>> getOnRoomUpdatedObservable();
	Subject<List<ChatRoom>> getOnRoomReadObservable();
	Subject<List<ChatRoom>> getOnRoomDeletedObservable();
	Subject<List<Message>> getOnMessagesUpdatedObservable();
	Subject<List<Message>> getOnMessagesAddedObservable();
	Subject<List<Message>> getOnMessagesRemovedObservable();
	Subject<List<Message>> getOnMessagesReadObservable();
	Subject<List<LocalRoomInfo>> getOnServerRoomListChangedObservable();
	Observable<Integer> getDataChangedObservable();

	Single<List<ChatRoom>> getAllChatRooms();
	@Nullable ChatRoom getRoomByRoomKey(String key);
	@Nullable ChatRoom getChatRoom(long id);
	@Nullable ChatRoom getChatRoomByChatKey(String roomKey);
	Single<Long> addChatRoom(ChatRoom chatRoom);
	void updateChatRoom(ChatRoom chatRoom);
	void deleteChatRoom(ChatRoom chatRoom);
	void markReadChatRoom(long chatRoomId);

	Maybe<Message> getLastMessageForChatRoom(long id);
	Maybe<Message> getLastIncomingMessageForChatRoom(long id);
	void addMessage(Message message);
	@Nullable Message getMessageByExternalId(String externalID);
	void addMessages(List<Message> messages);
	int updateMessages(List<Message> messages);
	void deleteMessages(List<Message> messages);
	void markRead(List<Message> messages);
	List<Message> getNMessageWithOffsetForChat(long id, int offset, int limit);
	Maybe<Message> getMessageById(long id);
	Single<List<Message>> getMessagesWithIds(List<Long> messageIds);
	List<Message> getFilteredMessagesWithOffsetForChat(long id, int offset, int limit, String filter);

	Single<Integer> getNumberOfMessages();
	int getNumberOfUnreadMessagesForChatRoom(long id);
	int getNumberOfUnreadMessages();
	int getNumberOfChatsWithUnreadMessages();
	int getNumberOfUnreadCollabMessages();
	Single<List<Message>> getUnreadMessagesAllChatRooms();
	Single<List<Message>> getUnreadMessagesNotSwipedAllChatRooms();
	Single<List<Message>> getUnreadMessagesForChatRoom(long id);
	Single<List<Message>> getUnreadMessagesForChatRoomUpToTime(long id, long time);

	void addRoomInfo(LocalRoomInfo info);
	@Nullable LocalRoomInfo getRoomInfoByJid(String jid);
	void removeRoomInfoWithJid(String jid);
	void updateRoomInfo(LocalRoomInfo info);
	void replaceRoomInfos(List<LocalRoomInfo> infos);
	void removeRoomInfosForAcc(String accId);
	boolean roomNameInTheList(String name);
	List<LocalRoomInfo> getServerRoomList(String query, boolean withInfo, boolean hideLocalRooms);
	boolean roomInTheServerList(String jid);
	void addParticipantToCache(String roomJid, String buddyJid, String name);
	@Nullable String getParticipantNameFromCache(String roomJid, String buddyJid);

	void changeOwner(String owner);
	void destroy();
}
