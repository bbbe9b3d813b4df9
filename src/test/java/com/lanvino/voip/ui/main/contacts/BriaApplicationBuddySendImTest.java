/*
 * Drives the started app through adding an XMPP buddy named ines on alice's XMPP account, with a
 * registered SIP account that also offers IM beside it, and then sends her a message from her
 * details. A dynamic-proxy chat handler on ines's side records every message she receives. The
 * test waits for the conversation presenter to hold its participant, busy-polling from the test
 * thread while the app fills it on another. It then drains the main looper and only after that
 * types and sends. It passes once ines has received the text and a message row on screen shows it.
 */
package com.lanvino.voip.ui.main.contacts;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.counterpath.sdk.XmppApiChat;
import com.counterpath.sdk.handler.XmppChatHandler;
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.Remote;
import com.lanvino.voip.ui.main.im.ConvPresenter;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Send IM from an XMPP buddy's details, with a SIP account with IM & presence beside alice's XMPP
 * account: a message sent as soon as her conversation has its participant (it may not be stored
 * yet) is stored, shown and delivered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationBuddySendImTest {

	/** Whether her conversation has its participant, which another thread sets just before storing it. */
	private static boolean prepared(ConvPresenter conv) {
		// The remote key is read while another thread may still be writing it. Any
		// RuntimeException thrown mid-fill counts as not prepared, so the spin loop keeps polling
		// instead of failing.
		try {
			return "XMPP|alice@example.com|ines@example.com".equals(conv.getRemoteKey());
		} catch (RuntimeException halfFilled) { // read while that thread fills the set
			return false;
		}
	}

	/**
	 * The order matters: accounts are registered, the buddy is subscribed, the conversation is
	 * prepared, and only then is the message typed.
	 */
	@Test
	public void aMessageSentAsSoonAsTheBuddysConversationOpensIsShownAndDelivered() throws Exception {
		new BuddiesAppSupport();
		Account desk = Controllers.get().accounts.createAccount(AppStartSupport.sipTemplate("alicedesk")).account; // IM & presence on by default
		Controllers.get().accounts.enableAccount(desk);
		// The SIP account must be registered before the add item is pressed, because the chooser
		// below expects exactly two IM accounts.
		AppStartSupport.await("alicedesk registered", () -> desk.getState() == ERegistrationState.Registered);
		Remote ines = new Remote("ines");
		// The handler fills this list and the awaits read it, so a copy-on-write list keeps reads
		// safe even if the two run on different threads.
		List<String> heard = new CopyOnWriteArrayList<>();
		// A proxy implements XmppChatHandler without writing each callback. Every call is routed
		// to the lambda, which reads the event from the second argument.
		XmppApiChat.get(ines.account).addHandler((XmppChatHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{XmppChatHandler.class},
				(proxy, method, args) -> {
					// equals is answered by identity and hashCode by the identity hash, so the
					// proxy behaves consistently if the handler registry hashes or compares it.
					if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
					// Only new-message events are recorded; all other callbacks are ignored.
					if (args[1] instanceof XmppChatEvents.NewMessageEvent) heard.add(((XmppChatEvents.NewMessageEvent) args[1]).getMessageContent());
					// Returning null suits the handler's void callbacks.
					return null;
				}));

		// ines added on alice's XMPP account, picked in the chooser of the two IM accounts, and accepting
		MainActivity main = BuddiesAppSupport.contactsTab(EContactsFilterType.BUDDIES);
		// Pressing the add item opens a dialog that lists the IM accounts to add the buddy on.
		BuddiesAppSupport.press(main, R.id.mi_add_contact);
		RecyclerView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.account_select_list);
		// Two rows are expected, one for alicedesk and one for alice's XMPP account.
		AppStartSupport.await("the account list", () -> accounts.getAdapter().getItemCount() == 2);
		// The dialog's RecyclerView is never laid out by the test harness on its own. Measuring it
		// at 480 by 800 and laying it out creates its child views, otherwise getChildAt would
		// return null.
		accounts.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		accounts.layout(0, 0, 480, 800);
		for (int i = 0; i < 2; i++) {
			View row = accounts.getChildAt(i);
			if ("alice@example.com".equals(((TextView) row.findViewById(R.id.account_select_list_item_name)).getText().toString())) row.performClick();
		}
		// The buddy add screen replaces the dialog once it is shown.
		AppStartSupport.await("the add screen", () -> main.findViewById(R.id.xmpp_buddy_add_address) != null);
		((EditText) main.findViewById(R.id.xmpp_buddy_add_address)).setText("ines@example.com");
		((EditText) main.findViewById(R.id.xmpp_buddy_add_display_name)).setText("Ines");
		BuddiesAppSupport.press(main, R.id.mi_xmpp_buddy_add);
		// This waits until ines's side has received alice's subscription request before she
		// accepts it.
		AppStartSupport.await("ines asked", () -> ines.requests.contains("alice@example.com"));
		ines.roster.acceptSubscriptionRequest("alice@example.com");
		// The contacts list reappears once the add screen closes.
		AppStartSupport.await("the list again", () -> main.findViewById(R.id.contacts_list_screen_tabs) != null);

		// The first buddy row opens ines's details.
		BuddiesAppSupport.row(main, 0).performClick();
		AppStartSupport.await("her details", () -> main.findViewById(R.id.buddy_display_send_im) != null);
		main.findViewById(R.id.buddy_display_send_im).performClick();
		// The presenter is taken from the graph so its remote key can be polled directly.
		ConvPresenter conv = BriaGraph.INSTANCE.getPresenterManager().getPresenter(ConvPresenter.class, EScreenList.CONVERSATION);
		// The deadline is 20 seconds. If it passes, the loop simply ends, and the awaits below
		// decide the outcome.
		long end = System.currentTimeMillis() + 20_000;
		while (!prepared(conv) && System.currentTimeMillis() < end) Thread.onSpinWait();
		// Draining the looper applies the screen updates already queued, including the empty
		// draft. Typing before this would let that draft clear the input.
		shadowOf(getMainLooper()).idle(); // what the screen was told so far (an empty draft once prepared)
		((EditText) main.findViewById(R.id.conv_screen_input)).setText("ferry at six?");
		main.findViewById(R.id.conv_screen_send).performClick();
		// Delivery is checked on ines's side, through the proxy handler.
		AppStartSupport.await("ines heard it", () -> heard.contains("ferry at six?"));
		RecyclerView messages = main.findViewById(R.id.conv_screen_messages);
		// Only the rows currently laid out are scanned. A row without a message text view is
		// skipped, and the await retries until one shows the sent text.
		AppStartSupport.await("the message shown", () -> {
			for (int i = 0; i < messages.getChildCount(); i++) {
				TextView shown = messages.getChildAt(i).findViewById(R.id.conv_message_text);
				if (shown != null && "ferry at six?".equals(shown.getText().toString())) return true;
			}
			return false;
		});
	}
}
