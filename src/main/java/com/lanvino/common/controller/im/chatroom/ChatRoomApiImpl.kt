package com.lanvino.common.controller.im.chatroom

import android.net.Uri
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.EAccountSetting
import com.counterpath.sdk.XmppAccount

fun XmppAccount.getUserAtDomain(): String {
    return this.settings.username + "@" + ImpsUtils.removePortFromDomain(this.settings.domain)
}

fun Account.getUserAtDomain(): String {
    return this.getStr(EAccountSetting.UserName) + "@" + ImpsUtils.removePortFromDomain(this.getStr(EAccountSetting.Domain))
}

// When only one of the keys carries a domain, compare them without domains
fun ChatRoom.hasSameChatKey(chatKey : String) : Boolean {
    // xor is true only when exactly one key contains "@". When both keys have a domain or neither
    // does, they are compared as they stand.
    return if(this.chatKey.contains("@") xor chatKey.contains("@")) {
        ImpsUtils.removeDomainFromAddress(this.chatKey) == ImpsUtils.removeDomainFromAddress(chatKey)
    } else {
        this.chatKey == chatKey
    }
}

fun ChatRoom.getChatRoomInviteLink(): String {
    // The room name is encoded, but "/" and ":" are left as they are. The chat key goes into the
    // link without encoding.
    return "pcr://" + this.chatKey + "/join?roomName=" + Uri.encode(this.name, "/:");
}
