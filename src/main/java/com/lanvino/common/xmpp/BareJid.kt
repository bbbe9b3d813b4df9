/*
 * Wraps a JID string with its resource part cut off, so that equality, hashing and printing all
 * work on that bare string alone.
 */
package com.lanvino.common.xmpp

class BareJid private constructor(val rawValue: String) {

    override fun equals(other: Any?): Boolean {
        return (other as? BareJid)?.rawValue == rawValue
    }

    override fun hashCode(): Int {
        return rawValue.hashCode()
    }

    override fun toString(): String {
        return rawValue
    }

    companion object {
        // Drops the resource part ("/...") of a full JID.
        fun from(rawValue: String?) : BareJid? {
            return if (rawValue == null || rawValue.isBlank()) {
                null
            } else {
                // For example "alice@host/phone" becomes "alice@host"; with no slash the whole
                // string is kept, and null or whitespace-only input returns null.
                BareJid(rawValue.split('/').first())
            }
        }
    }

}
