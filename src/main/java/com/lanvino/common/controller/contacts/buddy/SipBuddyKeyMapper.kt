/*
 * Turns a contact's extension data into a SIP participant key paired with that contact's id, or
 * into nothing. The extension's domain is parsed into a Server, which may be null. That server and
 * the extension number then build the key. An extension that yields no key is logged and mapped to
 * an empty Maybe, so a stream using this mapper skips it instead of failing.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.local.data.ContactExtensionData
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.util.Log
import io.reactivex.Maybe
import io.reactivex.functions.Function

private object SipBuddyKeyMapper : Function<ContactExtensionData, Maybe<Pair<SipChatParticipantKey, String>>> {
    override fun apply(extension: ContactExtensionData): Maybe<Pair<SipChatParticipantKey, String>> {
        var server : Server? = Server.tryCreateFromString(extension.domain)
        val sipBuddyKey = SipChatParticipantKey.tryCreateFromServerAndUsername(server, extension.number)

        if (sipBuddyKey == null) {
            Log.w(BuddyController.LOG_TAG, "Could not parse " + extension)
            return Maybe.empty()
        }

        return Maybe.just(sipBuddyKey to extension.contactId)
    }
}
