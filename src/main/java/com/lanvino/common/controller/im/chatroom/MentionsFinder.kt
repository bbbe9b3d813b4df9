package com.lanvino.common.controller.im.chatroom

object MentionsFinder {

	fun isMentionDelimiter(c: Char): Boolean = c.isWhitespace()

	private fun isDelimiter(c: Char): Boolean = isMentionDelimiter(c)

	fun findMentions(text: String?): List<Mention> {

		if (text.isNullOrBlank()) return listOf()

		val mentions = mutableListOf<Mention>()
		var startIndex: Int? = null
		for (i in 0 until text.length) {
			when (text[i]) {
				'@' ->
					// only if the @ is first symbol or the symbol before @ is whitespace
					// only if the @ isn't last symbol of text and the symbol after @ isn't whitespace
					if (i < text.length - 1 && !isDelimiter(text[i + 1]) && when (i) {
							0 -> true
							else -> isDelimiter(text[i - 1])
						}) {
						// A later valid '@' before any whitespace restarts the mention, so "@a @b"
						// still yields two.
						startIndex = i
					}

				else ->
					if (isDelimiter(text[i]) && startIndex != null) {
						mentions.add(Mention(startIndex, i - startIndex))
						startIndex = null
					}

			}
		}
		// A mention running to the end of text is closed here, e.g. "hi @bob" gives Mention(3, 4).
		if (startIndex != null) {
			mentions.add(Mention(startIndex, text.length - startIndex))
		}
		return mentions
	}
}
