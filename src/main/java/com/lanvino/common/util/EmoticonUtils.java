package com.lanvino.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns typed emoticons into emoji before a message is sent.
 */
public final class EmoticonUtils {

	private static final Map<String, String> EMOTICONS = new LinkedHashMap<>();
	private static final Pattern PATTERN;

	static {
		// longer forms first, so ":-)" is not read as ":-" followed by ")"
		EMOTICONS.put(":-)", "\uD83D\uDE42");
		EMOTICONS.put(":)", "\uD83D\uDE42");
		EMOTICONS.put(":-(", "\uD83D\uDE41");
		EMOTICONS.put(":(", "\uD83D\uDE41");
		EMOTICONS.put(":-D", "\uD83D\uDE03");
		EMOTICONS.put(":D", "\uD83D\uDE03");
		EMOTICONS.put(";-)", "\uD83D\uDE09");
		EMOTICONS.put(";)", "\uD83D\uDE09");
		EMOTICONS.put(":-P", "\uD83D\uDE1B");
		EMOTICONS.put(":P", "\uD83D\uDE1B");
		EMOTICONS.put(":-O", "\uD83D\uDE2E");
		EMOTICONS.put(":O", "\uD83D\uDE2E");
		EMOTICONS.put(":'(", "\uD83D\uDE22");
		EMOTICONS.put("<3", "\u2764\uFE0F");
		StringBuilder alternatives = new StringBuilder();
		for (String emoticon : EMOTICONS.keySet()) {
			if (alternatives.length() > 0) {
				alternatives.append('|');
			}
			alternatives.append(Pattern.quote(emoticon));
		}
		// only whole emoticons: at the start or after a space, and at the end or before a space
		PATTERN = Pattern.compile("(?<=^|\\s)(" + alternatives + ")(?=$|\\s)");
	}

	private EmoticonUtils() {
	}

	public static String injectEmoticons(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = PATTERN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(EMOTICONS.get(m.group(1))));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
