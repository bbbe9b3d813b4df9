/*
 * Answers a server request for room configuration by rewriting the offered data form with the
 * local room's settings and sending it back through setConfigurations. The room comes from the
 * repository by chat key, or else from the cache item's unsaved room. If neither yields a room,
 * nothing is sent. Fields are gathered into a map by name, applyXmppData edits that map, and the
 * form is rebuilt from its values.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat
import com.counterpath.sdk.pb.nano.Xmpp

internal class ChatRoomApiImplMultiUserChatConfigurationRequestedRunnable(private val handler: ChatRoomApiImplHandler, private val chat: XmppMultiUserChat?, private val evt: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent?) : Runnable {
    override fun run() {
        Log.d(handler.api.TAG, "onMultiUserChatConfigurationRequested")

        // A chat key of "INVALID" marks a room not yet saved; its settings come from the cache
        // item instead of the repository, as do those of a new room being joined.
        val chatKey = handler.api.cache.getChatKeyByChat(chat!!)
        if (chatKey != null) {
            var chatRoom: ChatRoom? = null
            if (chatKey == "INVALID") {
                val item = handler.api.cache.getChatRoomCacheItem(chat)
                if (item != null) {
                    chatRoom = item.notSavedchatRoom
                    if (chatRoom == null) return
                } else
                    return
            } else {
                // For a saved key the repository row wins; the cache copy covers a room whose row
                // isn't stored yet.
                chatRoom = handler.api.chatRoomRepo!!.getChatRoomByChatKey(chatKey) ?: handler.api.cache.getChatRoomCacheItem(chat)?.notSavedchatRoom
            }
            if (chatRoom != null) {
                val chatRoom = chatRoom
                //intercept multiUserChatConfigurationRequested and modify configuration
                for (xmppDataFormField in this.evt!!.xmppDataForm!!.fields) {
                    val valuesList = xmppDataFormField.values.joinToString("||")
                    Log.d(handler.api.TAG, "label: " + xmppDataFormField.label + " ;name: " + xmppDataFormField.name + "; required: " + xmppDataFormField.required + "; type: " + xmppDataFormField.type + "; values:" + valuesList)
                }

                // Keyed by field name, so if two fields share a name the later one replaces the
                // earlier.
                val confMap = mutableMapOf<String, Xmpp.XmppDataFormField>()

                for (fieldEntry in this.evt!!.xmppDataForm!!.fields!!) {
                    val key = fieldEntry.name
                    confMap.put(key, fieldEntry)
                }

                // A max-users value offered by the server is kept as is; 512 is filled in only
                // when the form lacks that field.
                if (!confMap.containsKey(XmppDataFormConf.MAX_USERS.muc_name)) {
                    handler.applyXmppData(confMap, XmppDataFormConf.MAX_USERS, "512")
                }

                handler.applyXmppData(confMap, XmppDataFormConf.ROOM_NAME, chatRoom.name)
                handler.applyXmppData(confMap, XmppDataFormConf.ROOM_DESC, chatRoom.description)

                // Collab and public rooms are open to non-members, and only private non-collab
                // rooms are members-only. For example, isCollab=false and publicRoom=true give
                // MEMBERS_ONLY 0, PERSISTENT_ROOM 1 and PUBLIC_ROOM 1.
                handler.applyXmppData(confMap, XmppDataFormConf.MEMBERS_ONLY, if (chatRoom.isCollab || chatRoom.publicRoom) "0" else "1")
                handler.applyXmppData(confMap, XmppDataFormConf.PERSISTENT_ROOM, if (chatRoom.isCollab) "0" else "1")
                // A collab room is never listed as public, even when publicRoom is set.
                handler.applyXmppData(confMap, XmppDataFormConf.PUBLIC_ROOM, if (!chatRoom.isCollab && chatRoom.publicRoom) "1" else "0")
                handler.applyXmppData(confMap, XmppDataFormConf.MAX_HISTORY_FETCH, MAX_HISTORY_FETCH_MESSAGES.toString())
                handler.applyXmppData(confMap, XmppDataFormConf.ROOM_WHOIS, chatRoom.anonymousMode.mucWhoIsValue)
                handler.applyXmppData(confMap, XmppDataFormConf.ROOM_ANONIMITY, chatRoom.anonymousMode.value)
                handler.applyXmppData(confMap, XmppDataFormConf.ALLOW_INVITES, "1")
                handler.applyXmppData(confMap, XmppDataFormConf.CHANGE_SUBJECT, "1")

                // mutableMapOf keeps insertion order, so the original fields keep the order the
                // server sent them in.
                this.evt!!.xmppDataForm.fields = confMap.values.toTypedArray()
                chat.setConfigurations(this.evt!!.xmppDataForm)
            }
        }
    }
}
