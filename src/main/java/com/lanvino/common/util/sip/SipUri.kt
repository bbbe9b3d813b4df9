package com.lanvino.common.util.sip

/**
 * The parts of a SIP contact such as `"Alice" <sip:alice@example.com:5060;transport=tcp>`.
 * Parts that are missing are empty strings.
 */
class SipUri(val displayName: String, val userName: String, val domain: String) {

    companion object {
        private val NAME_ADDR = Regex("^\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^<]*?))\\s*<([^>]*)>")

        /**
         * Takes the name-addr form (display name, quoted or not, then the URI in angle brackets)
         * or a bare URI, with or without the sip:/sips: scheme. The domain keeps its port but not
         * the URI parameters.
         */
        @JvmStatic
        fun parseSipContact(contact: String?): SipUri {
            if (contact.isNullOrBlank()) {
                return SipUri("", "", "")
            }
            var displayName = ""
            var uri = contact.trim()
            NAME_ADDR.find(contact)?.let { match ->
                displayName = match.groupValues[1].replace("\\\"", "\"").ifEmpty { match.groupValues[2].trim() }
                uri = match.groupValues[3].trim()
            }
            uri = uri.replaceFirst(Regex("^sips?:", RegexOption.IGNORE_CASE), "")
            uri = uri.substringBefore(';').substringBefore('?')
            val at = uri.lastIndexOf('@')
            return if (at < 0) {
                SipUri(displayName, uri, "")
            } else {
                SipUri(displayName, uri.substring(0, at), uri.substring(at + 1))
            }
        }
    }
}
