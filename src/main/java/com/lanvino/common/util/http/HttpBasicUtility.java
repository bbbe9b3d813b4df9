/*
 * Static helpers for request bodies: one builds a form-encoded query from a map, the other writes
 * text to a connection's output stream.
 */
package com.lanvino.common.util.http;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class HttpBasicUtility {

	private HttpBasicUtility() {
	}

	/** The values as an application/x-www-form-urlencoded query: "a=1&b=x%40y". */
	public static String getQuery(Map<String, String> values) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			// The separator goes before every pair except the first, so an empty map gives an
			// empty string.
			if (query.length() > 0) {
				query.append('&');
			}
			// A null value is encoded as an empty string, giving "key=".
			query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		return query.toString();
	}

	/** Writes the text as UTF-8 and closes the stream, which ends the request body. */
	public static void writeToOutputStream(OutputStream outputStream, String text) throws IOException {
		// Closing the writer through try-with-resources also closes the given stream, so nothing
		// more can be written to it.
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
			writer.write(text);
			writer.flush();
		}
	}
}
