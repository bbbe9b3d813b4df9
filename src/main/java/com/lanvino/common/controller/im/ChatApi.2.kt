package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet

/**
 * The account type comes from the conversation type, so two conversations with the same accountId
 * but different types can resolve to different accounts.
 */
fun ImConversationData.getAccount(accCtrl: IAccountsCtrlActions): Account? {
    return accCtrl.getAccount(AccountsFilter.USER_AT_DOMAIN(this.accountId, ImpsUtils.getAccountTypeFromConversationType(type)))
}

/**
 * Chat rooms are always looked up as XMPP accounts.
 */
fun ChatRoom.getAccount(accCtrl: IAccountsCtrlActions): Account? {
    return accCtrl.getAccount(AccountsFilter.USER_AT_DOMAIN(this.accountId, EAccountType.Xmpp))
}

fun ParticipantsSet.getAccount(accCtrl: IAccountsCtrlActions): Account? {
    // Only the first participant decides the account. iterator().next() throws on an empty set
    // rather than returning null.
    val p: Participant? = iterator().next()
    return if (p == null) null else accCtrl.getAccount(AccountsFilter.USER_AT_DOMAIN(p.account, BuddyKeyUtils.getAccountTypeFromBuddyKey(p.key)))
}
