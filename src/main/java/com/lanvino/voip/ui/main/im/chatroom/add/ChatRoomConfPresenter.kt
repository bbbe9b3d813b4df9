/*
 * Adds an extension that builds a user@domain string from an account's settings.
 */
package com.lanvino.voip.ui.main.im.chatroom.add

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.settings.EAccountSetting

fun Account.getUserAtDomain(): String {
    var userName = this.data.accountSettings[EAccountSetting.UserName].toString()
    var domain = this.data.accountSettings[EAccountSetting.Domain]
    // Username and domain are joined with @ before port removal, so the helper receives the full
    // address.
    return ImpsUtils.removePortFromDomain(userName + "@" + domain)
}
