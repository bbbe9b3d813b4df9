package com.lanvino.common.uireusable.datatypes;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.AppStartSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A conversation opened for a participant (a buddy's Send IM) keeps its type until it is stored:
 * a message sent in the meantime goes out by it.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationExtendedConversationDataTest {

	@Test
	public void aConversationNotStoredYetKeepsItsType() {
		AppStartSupport.startedApp();
		ExtendedConversationData conversation = new ExtendedConversationData(RuntimeEnvironment.getApplication());
		conversation.createConversation("XMPP|alice@example.com|ines@example.com", 1);
		assertEquals(-1L, conversation.getId());
		assertEquals(1, conversation.getType());
	}
}
