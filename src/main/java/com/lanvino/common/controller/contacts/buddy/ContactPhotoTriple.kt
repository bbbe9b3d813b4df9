/*
 * Joins a participant key and contact, both fixed at construction, with an optional photo into one
 * triple. A photo stream can then carry key, contact and photo together.
 */
package com.lanvino.common.controller.contacts.buddy

import android.graphics.Bitmap
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.util.Optional
import io.reactivex.functions.Function

private class ContactPhotoTriple(private val sipChatParticipantKey: SipChatParticipantKey, private val contact: Contact) : Function<Optional<Bitmap>, Triple<SipChatParticipantKey, Contact, Optional<Bitmap>>> {
    /**
     * An empty Optional passes through unchanged, so a contact without a photo still yields a
     * triple.
     */
    override fun apply(optionalPhoto: Optional<Bitmap>): Triple<SipChatParticipantKey, Contact, Optional<Bitmap>> {
        return Triple(sipChatParticipantKey, contact, optionalPhoto)
    }
}
