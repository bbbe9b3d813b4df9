package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.buddy;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.counterpath.sdk.XmppApiVCard;
import com.counterpath.sdk.pb.Xmppvcard.XmppVCardDetail;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.im.ConvPresenter;
import com.lanvino.voip.ui.main.misc.EScreenList;
import java.util.ArrayList;

import java.util.Arrays;
import java.util.List;

/**
 * An XMPP buddy's details screen as the buddies tab opens it, from the vCard bob stored: his numbers
 * (one called at a touch), an e-mail and an IM conversation; and the chooser of one of his numbers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationBuddyDetailsTest {

	static XmppVCardDetail.Telephone phone(String number, boolean cell) {
		return new XmppVCardDetail.Telephone(number, false, !cell, cell, true, false, false, false, false, false, false, false, cell);
	}

	@Test
	public void detailsCallImAndMailTheBuddyAndOneOfHisNumbersIsChosen() throws Exception {
		BuddiesAppSupport app = new BuddiesAppSupport(true);
		Controllers.get().settings.set(ESetting.SingleTouchtoCall, true); // one SIP account, no video: a touch calls
		Controllers.get().settings.set(ESetting.VideoEnabled, false);
		Remote bob = new Remote("bob");
		XmppVCardDetail card = new XmppVCardDetail();
		card.getTelephoneListList().add(phone("5551234", true));
		card.getTelephoneListList().add(phone("5559876", false));
		card.getEmailListList().add(new XmppVCardDetail.Email("bob@mail.example.com", false, true, true, false, true));
		card.getNano().cpsoftphone = "bob.soft@example.com";
		XmppApiVCard.get(bob.account).newVCard().storeVCard(card);
		app.added(bob, "Bob");
		AppStartSupport.await("bob's vCard", () -> buddy("bob@example.com").getVCard() != null);

		// bob's details opened from the buddies tab: his numbers, e-mail and IM clicked there
		AppStartSupport.createStartedService(RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_contacts).performClick();
		ContactListPresenter list = BriaGraph.INSTANCE.getPresenterManager().getPresenter(ContactListPresenter.class, EScreenList.CONTACT_LIST);
		list.changedFilterTab(EContactsFilterType.BUDDIES);
		AppStartSupport.await("bob listed", () -> list.getDataProvider().getItemsCount() == 1);
		list.setActiveItemPosition(0);
		list.viewDetailsScreen(); // what a tap on his row does
		ViewGroup phones = main.findViewById(R.id.buddy_display_phones);
		AppStartSupport.await("the details", () -> phones.getChildCount() == 3); // two numbers and the softphone
		main.findViewById(R.id.buddy_display_email).performClick();
		assertArrayEquals(new String[]{"bob@mail.example.com"}, shadowOf(main).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
		phones.getChildAt(0).performClick();
		AppStartSupport.await("bob called", () -> Controllers.get().phone.getCallCount() == 1);
		assertEquals("5551234", Controllers.get().phone.getCallListCopy().get(0).getRemoteUser());
		main.findViewById(R.id.buddy_display_send_im).performClick();
		assertTrue(main.findViewById(R.id.conv_screen_input) != null); // the conversation screen shows

		// bob's conversation screen starts his IM conversation; a call from it: his numbers offered in a chooser, the chosen one called
		AppStartSupport.await("bob's conversation started", () -> Controllers.get().im.getImData().getAllImConversationsByModTime().stream()
				.anyMatch(c -> c.getRemoteKey().contains("bob@example.com")));
		ConvPresenter conv = BriaGraph.INSTANCE.getPresenterManager().getPresenter(ConvPresenter.class, EScreenList.CONVERSATION);
		AppStartSupport.await("bob's conversation", conv::canCall);
		conv.call();
		AppStartSupport.await("the number chooser", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.xmpp_buddy_number_chooser_linear_layout) != null);
		ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.xmpp_buddy_number_chooser_linear_layout);
		List<String> numbers = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i += 2) numbers.add(((TextView) rows.getChildAt(i)).getText().toString()); // each row and its divider
		assertEquals(Arrays.asList("5551234", "5559876", "bob.soft@example.com"), numbers);
		rows.getChildAt(2).performClick();
		AppStartSupport.await("the chosen number called", () -> Controllers.get().phone.getCallListCopy().stream().anyMatch(c -> "5559876".equals(c.getRemoteUser())));
	}
}
