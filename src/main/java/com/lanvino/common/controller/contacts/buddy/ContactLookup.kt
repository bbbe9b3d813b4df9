/*
 * Turns a pair of SIP participant key and contact id into the matching contact, paired again with
 * that same key. The contact is looked up by id through the contacts API as a Maybe. If no contact
 * exists, the Maybe completes empty and MissingContactLogger logs a warning. Otherwise
 * SipKeyedContactPair puts the key back beside the contact.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.modules.BriaGraph
import io.reactivex.Maybe
import io.reactivex.functions.Function

private object ContactLookup : Function<Pair<SipChatParticipantKey, String>, Maybe<Pair<SipChatParticipantKey, Contact>>> {
    override fun apply(it: Pair<SipChatParticipantKey, String>): Maybe<Pair<SipChatParticipantKey, Contact>> {
        val contactId = it.second
        val sipChatParticipantKey = it.first
        return BriaGraph
                .contactsApi
                .contact
                .byId(contactId)
                .asMaybe()
                .doOnComplete(MissingContactLogger(contactId))
                .map(SipKeyedContactPair(sipChatParticipantKey))
    }
}
