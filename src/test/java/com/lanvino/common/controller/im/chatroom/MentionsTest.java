/*
 * Checks three room-message helpers against plain Android text classes, with no started app.
 * MentionsFinder gives mentions as start and length, MentionsSpanner puts the colour, bold and
 * record spans on one mention, and ChatRoomColorBuilder derives a colour from a room address. Each
 * test calls the INSTANCE singletons directly.
 */
package com.lanvino.common.controller.im.chatroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // no started app needed
public class MentionsTest {

	@Test
	public void findsMentionsStartingAtWordBoundaries() {
		// Each Mention holds start and length with the @ counted: "@carl" starts at 9 and has 5
		// characters.
		assertEquals(Arrays.asList(new Mention(0, 4), new Mention(9, 5)),
				MentionsFinder.INSTANCE.findMentions("@bob and @carl"));
		// a mention running to the end of the text is closed there
		assertEquals(Collections.singletonList(new Mention(3, 4)), MentionsFinder.INSTANCE.findMentions("hi @bob"));
	}

	@Test
	public void ignoresAtSignsInsideWordsOrAlone() {
		// An @ after a letter starts no mention, and neither does an @ followed by a space or the
		// text's end; null text gives an empty list.
		assertEquals(Collections.emptyList(), MentionsFinder.INSTANCE.findMentions("mail me at bob@example.org"));
		assertEquals(Collections.emptyList(), MentionsFinder.INSTANCE.findMentions("a @ b @"));
		assertEquals(Collections.emptyList(), MentionsFinder.INSTANCE.findMentions(null));
	}

	@Test
	public void spannerMarksTheMentionBoldAndColouredAndRecordsIt() {
		SpannableString text = new SpannableString("hi @bob!");
		// Start 3 and end 7 cover "@bob", end excluded, so the recorded length is 4 and the record
		// span ends at 7.
		MentionsSpanner.INSTANCE.setSpans(text, 0xFF112233, 3, 7, "bob@example.org");

		MentionsSpanner.MentionInfo[] infos = text.getSpans(0, text.length(), MentionsSpanner.MentionInfo.class);
		assertEquals(1, infos.length);
		assertEquals(4, infos[0].getLength());
		assertEquals("bob@example.org", infos[0].getWireText());
		ForegroundColorSpan[] colours = text.getSpans(3, 7, ForegroundColorSpan.class);
		StyleSpan[] bold = text.getSpans(3, 7, StyleSpan.class);
		assertEquals(0xFF112233, colours[0].getForegroundColor());
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		// The record keeps the colour span and then the bold span it added, in that order.
		assertArrayEquals(new Object[] {colours[0], bold[0]}, infos[0].getOtherSpans().toArray());
		assertEquals(7, text.getSpanEnd(infos[0]));
	}

	@Test
	public void roomColourIsStableOpaqueAndDiffersBetweenRooms() {
		int colour = ChatRoomColorBuilder.INSTANCE.getColorFromString("team@rooms.example.org");
		assertEquals(colour, ChatRoomColorBuilder.INSTANCE.getColorFromString("team@rooms.example.org"));
		// The unsigned shift takes the top byte, the alpha, without sign; 0xFF means opaque.
		assertEquals(0xFF, colour >>> 24);
		org.junit.Assert.assertNotEquals(colour, ChatRoomColorBuilder.INSTANCE.getColorFromString("sales@rooms.example.org"));
	}
}
