/*
 * Contract for sending and receiving chat messages and files and for managing group chats and chat
 * rooms. Observers are attached and detached explicitly. Conversations are created from
 * participant sets, and messages can be sent by conversation object, chat room or conversation id.
 * Incoming transfers are accepted, rejected, classified as image or not, or retried per message.
 * destroy ends use of the instance.
 */
package com.lanvino.common.controller.im;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.im.chatroom.ChatRoomApi;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;

import io.reactivex.Single;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IChatApi {
	void attachObserver(IChatApiObserver observer);
	void detachObserver(IChatApiObserver observer);

	/**
	 * Completes asynchronously with a Long.
	 */
	Single<Long> initCollabChat(String chatId, String library, String chatName, Account account);

	boolean initImConversation(ParticipantsSet participants);

	void setComposingMessage(long conversationId, boolean isComposing);

	/**
	 * These four take a nullable message, so implementations must accept null.
	 */
	void acceptMessage(@Nullable InstantMessageData message);
    void incomingFileIsImage(@Nullable InstantMessageData message);
    void incomingFileIsNotImage(@Nullable InstantMessageData message);
	void rejectMessage(@Nullable InstantMessageData message);
    void retryTransfer(InstantMessageData message);

    void initSMSConversation(ParticipantsSet participants);

	/**
	 * Overloads that return a SendMessageResult and target a conversation object, a chat room or a
	 * conversation id.
	 */
	SendMessageResult sendMessage(ImConversationData conversation, String text);
	SendMessageResult sendMessage(ChatRoom chatRoom, String text);
	SendMessageResult sendMessage(long conversationId, String text);
	void sendMessage(ParticipantsSet participants, String text, int conversationId, String collabOwnerHint); // send initial message for a conversation

	void updateRoomList(Boolean isCollabServiceAvailable);
	Boolean chatRoomsEnabled();

    boolean isParticipantActive(ImConversationData conversation, Participant p);
	boolean isTyping(ImConversationData conversation);
	boolean isActive(long id);

    /**
     * The file and image senders take an array of paths for one conversation; one returns a
     * primitive boolean and the other a boxed Boolean.
     */
    boolean sendFiles(@NotNull String[] path, long conversationId);
	Boolean sendImages(@NotNull String[] path, long conversationId);

	boolean isServiceAvailable(String identity);

	boolean isGroupChatCapable(String account);

	void addParticipants(ImConversationData conversation, ParticipantsSet participantsSet);

	void leaveGroupChat(String groupName);

	ChatRoomApi getChatRoomApi();

	void destroy();
}
