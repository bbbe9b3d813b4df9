package com.lanvino.common.util.im

/**
 * Cuts text to the lengths the SDK takes (e.g. 160 characters per SIP message part), in
 * characters, never between the two halves of a surrogate pair.
 */
object SdkStringCutter {

    /** The text cut to at most maxSize characters. */
    fun truncate(text: String, maxSize: Int): String = text.substring(0, cutIndex(text, 0, maxSize))

    /** The text in consecutive parts of at most maxSize characters; an empty text gives no parts. */
    fun splitWithMaxSize(text: String, maxSize: Int): List<String> {
        require(maxSize > 1) { "maxSize must be at least 2" }
        val parts = ArrayList<String>()
        var start = 0
        while (start < text.length) {
            val end = cutIndex(text, start, maxSize)
            parts.add(text.substring(start, end))
            start = end
        }
        return parts
    }

    private fun cutIndex(text: String, start: Int, maxSize: Int): Int {
        var end = minOf(text.length, start + maxSize)
        if (end < text.length && end > start && Character.isHighSurrogate(text[end - 1])) {
            end--
        }
        return end
    }
}
