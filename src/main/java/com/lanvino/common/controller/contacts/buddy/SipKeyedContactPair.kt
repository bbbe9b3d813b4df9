/*
 * Mapper that pairs each contact it receives with a participant key fixed at construction.
 * ContactLookup uses it to carry the SIP key through the contact lookup.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.im.SipChatParticipantKey
import io.reactivex.functions.Function

internal class SipKeyedContactPair(private val sipChatParticipantKey: SipChatParticipantKey) : Function<Contact, Pair<SipChatParticipantKey, Contact>> {
    override fun apply(contact: Contact): Pair<SipChatParticipantKey, Contact> {
        return sipChatParticipantKey to contact
    }
}
