/*
 * Holds the parsed fields of a contact's vCard. The companion gives an instance with no data and
 * helpers that reorder phone and email lists so that preferred entries come first.
 */
package com.lanvino.common.controller.contacts.buddy

data class VCard(val givenName: String?,
                 val middleName: String?,
                 val familyName: String?,
                 val formattedName: String?,
                 val organization: String?,
                 val phoneList: List<VCardPhoneNumber>,
                 val softphone: String?,
                 val emails: List<VCardEmail>,
                 val url: String?,
                 val collab: String?,
                 val rawAvatar: ByteArray?) {

    companion object {

        /**
         * Has every field null and both lists empty.
         */
        val empty = VCard(null, null, null, null, null, emptyList(), null, emptyList(), null, null, null)

        private fun getSortnum(email: VCardEmail): Int {
            // Preferred maps to 0 and all others to 1, so ascending sortedBy puts preferred
            // entries ahead.
            return if (email.isPreferred) 0 else 1
        }

        // Preferred entries first, original order otherwise kept
        fun sortEmails(emails: List<VCardEmail>): List<VCardEmail> {
            return emails.sortedBy { getSortnum(it) }
        }

        private fun getSortnum(number: VCardPhoneNumber): Int {
            return if (number.isPreferred) 0 else 1
        }

        /**
         * Uses the same stable ordering as emails: [Cell, Home(preferred), Fax] becomes [Home,
         * Cell, Fax].
         */
        fun sortPhones(phones: List<VCardPhoneNumber>): List<VCardPhoneNumber> {
            return phones.sortedBy { getSortnum(it) }
        }

    }
}
