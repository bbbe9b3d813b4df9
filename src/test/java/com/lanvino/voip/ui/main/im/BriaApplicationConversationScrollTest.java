package com.lanvino.voip.ui.main.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.counterpath.sdk.XmppChat;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.uireusable.CustomSearchView;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Scrolling back through vera's unread history on her conversation screen (own JVM, see pom): the rows
 * being read stay in view while they are marked read and while older messages load above them; her
 * next message, sent on the SDK stand-in, takes the list to the end, also after a search that matched
 * nothing in between.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationConversationScrollTest {

	@Test
	public void theRowsReadStayInViewUntilAMessageComesAtTheEnd() throws Exception {
		ChatTabAppSupport.licensedApp();
		ChatTabAppSupport.xmppAccount("alice");
		ImConversationData chat = ChatTabAppSupport.conversation(1, "vera@example.com");
		IImData imData = Controllers.get().im.getImData();
		long start = System.currentTimeMillis() - 70 * 60_000L;
		List<InstantMessageData> history = new ArrayList<>();
		for (int i = 1; i <= 60; i++) {
			history.add(new InstantMessageData.InstantMessageDataBuilder().setConversationId(chat.getId()).setRemoteAddress("vera@example.com")
					.setMessage("Note " + i).setStatus(10).setTime(start + i * 60_000L).setModTime(start + i * 60_000L).createInstantMessageData());
		}
		imData.addMessages(history);

		MainActivity main = ChatTabAppSupport.chatTab();
		RecyclerView messages = ChatTabAppSupport.opened(main, "vera");
		LinearLayoutManager layout = (LinearLayoutManager) messages.getLayoutManager();
		AppStartSupport.await("opened on Note 60", () -> shown(messages, "Note 60") && !shown(messages, "Note 40"));
		int unread = imData.getNumberOfUnreadMessagesForConversation(chat.getId());

		messages.scrollBy(0, -messages.getHeight() / 2); // up into unread rows
		String bottom = text(messages, layout.findLastVisibleItemPosition());
		AppStartSupport.await("the rows shown read", () -> imData.getNumberOfUnreadMessagesForConversation(chat.getId()) < unread);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("still at the rows read", bottom, text(messages, layout.findLastVisibleItemPosition()));

		messages.scrollBy(0, -100_000); // to the top, Note 11 under the day's divider: the ten older ones load above
		assertEquals(true, shown(messages, "Note 11"));
		AppStartSupport.await("Note 1 loaded", () -> messages.getAdapter().getItemCount() > 60);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Note 11 still in view", true, shown(messages, "Note 11"));
		assertEquals(false, shown(messages, "Note 1"));

		XmppChat toAlice = new ChatTabAppSupport.Peer("vera").chat.newChat();
		toAlice.addParticipant("alice@example.com");
		toAlice.start();
		toAlice.sendMessage("Still there?");
		AppStartSupport.await("her next one at the end, in view", () -> shown(messages, "Still there?"));

		View conversation = (View) messages.getParent(); // a search that matches nothing, then the same again before a layout
		((Toolbar) conversation.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(R.id.conv_mi_search, 0);
		CustomSearchView search = conversation.findViewById(R.id.conv_screen_search_view);
		EditText field = (EditText) search.getChildAt(0);
		field.setText("Note 3");
		AppStartSupport.await("the search's rows", () -> messages.getAdapter().getItemCount() == 11 && shown(messages, "Note 39"));
		field.setText("Note 3x");
		field.setText("Note 3");
		AppStartSupport.await("the search's rows again", () -> messages.getAdapter().getItemCount() == 11);
		search.close();
		AppStartSupport.await("the whole conversation again", () -> messages.getAdapter().getItemCount() > 60);
		toAlice.sendMessage("Back now");
		AppStartSupport.await("the next one at the end", () -> shown(messages, "Back now"));
	}

	/** The text of the message row at the adapter position. */
	private static String text(RecyclerView messages, int position) {
		RecyclerView.ViewHolder row = messages.findViewHolderForAdapterPosition(position);
		assertNotNull(row);
		return ((TextView) row.itemView.findViewById(R.id.conv_message_text)).getText().toString();
	}

	/** Whether a row on the screen shows the text. */
	private static boolean shown(RecyclerView messages, String text) {
		for (int i = 0; i < messages.getChildCount(); i++) {
			TextView row = messages.getChildAt(i).findViewById(R.id.conv_message_text);
			if (row != null && text.equals(row.getText().toString()) && messages.getChildAt(i).getBottom() > 0
					&& messages.getChildAt(i).getTop() < messages.getHeight()) return true;
		}
		return false;
	}
}
