/*
 * Decides whether a SIP buddy with a given extension already exists, limited to the server parsed
 * from the domain setting of the account with the given nickname.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph

object ContactEditPresenterCompanion {

    fun sipBuddyExistsFor(sipBuddies: Iterable<SipBuddy>, extension: String?, accountNickname: String?): Boolean {
        if (extension.isNullOrBlank()) return false
        // The server is null when the nickname is null, no account matches, or the domain does not
        // parse, and then buddies on every server are checked.
        val server = accountNickname?.let { BriaGraph.accounts.getAccountByNickname(it) }
                ?.let { Server.tryCreateFromString(it.getStr(EAccountSetting.Domain)) }
        val items = sipBuddies
                .filter {
                    server == null || it.getKey().server == server
                }
        // The match is case-sensitive, so "Ext100" does not match a buddy named "ext100".
        return if (items.isEmpty()) false else
            items.find { it.getKey().username.equals(extension) } != null

    }
}
