/*
 * Maps a buddy key, built from an account and a remote address, to one XmppChatInfo, so a chat,
 * its stored conversation id and its typing state can be found by key, by chat object or by
 * conversation id. Every method locks the cache, so callers on different threads see one
 * consistent map. An entry can start from either side: addXmppChat creates it with conversation id
 * -1, and updateConversationId creates it with no account or chat; the other call later fills in
 * the missing half under the same key.
 */
package com.lanvino.common.controller.im.xmpp

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.settings.branding.EAccountType
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppChat

/**
 * The one-to-one XMPP chats, keyed by buddy key ("XMPP|user@domain|remote"), the same key as the
 * remote key of their stored conversations.
 */
class XmppChatCache {
    private val infos = HashMap<String, XmppChatInfo>()

    @Synchronized
    fun getKey(account: XmppAccount, remoteAddress: String): String {
        // The account part of the key is username@domain, so two account objects with the same
        // pair share entries.
        val accountId = account.settings.username + "@" + account.settings.domain
        return BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, remoteAddress)
    }

    @Synchronized
    fun addXmppChat(account: XmppAccount, remoteAddress: String, xmppChat: XmppChat) {
        val key = getKey(account, remoteAddress)
        val info = infos[key]
        // A key already present, perhaps from updateConversationId, keeps its conversation id and
        // flags; only its account and chat are replaced.
        if (info == null) {
            infos[key] = XmppChatInfo(account, xmppChat, -1L)
        } else {
            info.account = account
            info.xmppChat = xmppChat
        }
    }

    @Synchronized
    fun isContaining(account: XmppAccount, remoteAddress: String): Boolean = infos[getKey(account, remoteAddress)]?.xmppChat != null

    @Synchronized
    fun isContaining(xmppChat: XmppChat): Boolean = getXmppChatInfo(xmppChat) != null

    @Synchronized
    fun getXmppChat(account: XmppAccount, remoteAddress: String): XmppChat? = infos[getKey(account, remoteAddress)]?.xmppChat

    @Synchronized
    fun getXmppChat(conversationId: Long): XmppChat? = getInfo(conversationId)?.xmppChat

    /**
     * Compares by identity, so a different chat object for the same remote party is not found.
     */
    @Synchronized
    fun getXmppChatInfo(xmppChat: XmppChat): XmppChatInfo? = infos.values.firstOrNull { it.xmppChat === xmppChat }

    /**
     * The first match wins; an id of -1 matches any entry that is not linked to a stored
     * conversation yet.
     */
    @Synchronized
    fun getInfo(conversationId: Long): XmppChatInfo? = infos.values.firstOrNull { it.conversationId == conversationId }

    /** -1 when the chat is unknown or not yet linked to a stored conversation. */
    @Synchronized
    fun getConversationId(xmppChat: XmppChat): Long = getXmppChatInfo(xmppChat)?.conversationId ?: -1L

    /** Links the key to a stored conversation, remembering it even before a chat exists. */
    @Synchronized
    fun updateConversationId(key: String, conversationId: Long) {
        val info = infos[key]
        if (info == null) {
            infos[key] = XmppChatInfo(null, null, conversationId)
        } else {
            info.conversationId = conversationId
        }
    }

    @Synchronized
    fun removeByConversationId(conversationId: Long) {
        infos.values.removeAll { it.conversationId == conversationId }
    }

    @Synchronized
    fun remove(xmppChat: XmppChat) {
        infos.values.removeAll { it.xmppChat === xmppChat }
    }

    @Synchronized
    fun clear() {
        infos.clear()
    }

    @Synchronized
    fun clear(account: XmppAccount) {
        // Entries created by updateConversationId alone have a null account, so they are kept
        // here.
        infos.values.removeAll { it.account == account }
    }
}
