package com.lanvino.common.controller.im.chatroom

import com.counterpath.sdk.XmppAccount
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.EAccountSetting

/**
 * The color depends only on the room name, so rooms with equal names share a color and renaming a
 * room changes it.
 */
fun ChatRoom.getAvatarColor (): Int {
    val useName = this.name;
    val calcColor = ChatRoomColorBuilder.getColorFromString(useName);
    return calcColor
}

/** The XMPP account's "user@domain" as its settings give it, the key rooms are kept under per account. */
val XmppAccount.userAtDomain: String
    get() = "${settings.username}@${settings.domain}"

/** The account's "user@domain" from its user name and domain settings. */
val Account.userAtDomain: String
    get() = "${getStr(EAccountSetting.UserName)}@${getStr(EAccountSetting.Domain)}"
