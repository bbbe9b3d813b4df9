/*
 * Builds the name shown for an XMPP buddy by trying its display name, then names from its vCard,
 * then the user part of its JID.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

class XmppBuddyNameFormatter(private val settings: ISettingsReader<ESetting>) {

    fun formatNameFromVCard(vCard: VCard): String {
        // A non-blank formatted name is used as is.
        if (!vCard.formattedName.isNullOrBlank()) return vCard.formattedName!!
        // Otherwise the non-blank parts are joined with single spaces. The order is given, middle,
        // family for FirstNameThenLastName, and family first for any other setting. Ann, a blank
        // middle name and Lee give "Ann Lee" or "Lee Ann". All parts blank gives an empty string.
        return (if (ContactNamesArrangement.fromRawIntValue(settings.getInt(ESetting.ContactDisplayOrder))
                        == ContactNamesArrangement.FirstNameThenLastName)
                    listOf(vCard.givenName, vCard.middleName, vCard.familyName)
                else
                    listOf(vCard.familyName, vCard.givenName, vCard.middleName)
                ).filter { !it.isNullOrBlank() }.joinToString(separator = " ")
    }

    fun formatName(xmppBuddy: XmppBuddy): String {
        if (!xmppBuddy.getDisplayName().isNullOrBlank()) return xmppBuddy.getDisplayName()
        val vCardName = xmppBuddy.vCard?.let { formatNameFromVCard(it) }
        if (!vCardName.isNullOrBlank()) return vCardName!!
        // Fall back to the user part of the JID
        return xmppBuddy.key.jid.rawValue.split('@').firstOrNull() ?: ""
    }
}
