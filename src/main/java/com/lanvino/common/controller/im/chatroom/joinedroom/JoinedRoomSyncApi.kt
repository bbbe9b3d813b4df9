/*
 * Contract for keeping an XMPP account's joined-room list in sync. Callers add, remove and update
 * rooms, query last-viewed state by chat key, and watch for list changes through a Subject.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import com.counterpath.sdk.handler.XmppAccountHandler

import io.reactivex.subjects.Subject

interface JoinedRoomSyncApi : XmppAccountHandler {
    fun joinRoomsListChangedObservable(): Subject<List<JoinedRoomData>>
    fun removeJoinedRoom(room: JoinedRoomData)
    fun addJoinedRooms(rooms: List<JoinedRoomData>)
    fun addJoinedRoom(room: JoinedRoomData)
    fun getLastViewedMessageTimeInMs(chatKey: String): Long
    fun getMessageIdOfLastViewedMessage(chatKey: String): String
    fun isAlreadyRead(chatKey: String, time: Long): Boolean
    /**
     * Each pair gives a key string, then the field to change and its new value as text.
     */
    fun updateField(newField: Pair<String, Pair<JoinRoomStorageField, String>>)
    fun updateFields(newFields: List<Pair<String, Pair<JoinRoomStorageField, String>>>)
    fun fetchAndUpdate()
    fun destroy()
}
