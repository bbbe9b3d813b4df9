/*
 * Checks that a call goes out on the account picked from a number's actions, not the first one. It
 * registers carol's SIP account next to alice's, has bob store a vCard with one number from his
 * own account and adds him as a buddy. It waits until alice's copy of bob carries that vCard, then
 * opens his details from the buddies tab and taps the number. The action dialog's fourth entry
 * names the current account; picking it opens the account chooser, whose second row is carol. A
 * fresh action dialog then names carol, and its first entry places the call, whose account id must
 * be carol's.
 */
package com.lanvino.voip.ui.main.contacts;

import static com.lanvino.voip.ui.main.contacts.BriaApplicationBuddyDetailsTest.phone;
import static com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.buddy;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.counterpath.sdk.XmppApiVCard;
import com.counterpath.sdk.pb.Xmppvcard.XmppVCardDetail;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.contacts.BuddiesAppSupport.Remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

/** The account a buddy's number is called on, chosen from the number's actions on his details screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationBuddyCallAccountTest {

	/**
	 * With two SIP accounts registered (alice's first), a tap on bob's number offers its calls on alice's account;
	 * "choose account" there opens the account chooser, and carol's picked offers them again, now on carol's, where the call goes out.
	 */
	@Test
	public void aNumberIsCalledOnTheAccountChosenFromItsActions() throws Exception {
		BuddiesAppSupport app = new BuddiesAppSupport(true);
		// Carol is created after alice and enabled explicitly; the chooser's count of 2 below
		// depends on both accounts being registered.
		Account carol = Controllers.get().accounts.createAccount(AppStartSupport.sipTemplate("carol")).account;
		Controllers.get().accounts.enableAccount(carol);
		AppStartSupport.await("carol registered", () -> carol.getState() == ERegistrationState.Registered);
		Remote bob = new Remote("bob");
		XmppVCardDetail card = new XmppVCardDetail();
		card.getTelephoneListList().add(phone("5551234", true));
		// The vCard is stored by bob's own account before he is added, so alice can receive it
		// once he is her buddy.
		XmppApiVCard.get(bob.account).newVCard().storeVCard(card);
		app.added(bob, "Bob");
		// The details screen lists the numbers from this vCard, so the test waits until alice's
		// buddy record holds it.
		AppStartSupport.await("bob's vCard", () -> buddy("bob@example.com").getVCard() != null);

		MainActivity main = BuddiesAppSupport.contactsTab(EContactsFilterType.BUDDIES);
		BuddiesAppSupport.row(main, 0).performClick();
		ViewGroup phones = main.findViewById(R.id.buddy_display_phones);
		// One child for the single number in bob's vCard.
		AppStartSupport.await("his number", () -> phones.getChildCount() == 1);
		phones.getChildAt(0).performClick();
		// Tapping the number opens an AlertDialog whose list holds the call actions; entry 3 names
		// the account in use, alice's at first.
		ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Choose account (alice@example.com)", actions.getAdapter().getItem(3));
		shadowOf(actions).performItemClick(3);
		RecyclerView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.account_select_list);
		// Two items, one for alice's SIP account and one for carol's.
		AppStartSupport.await("the account list", () -> accounts.getAdapter().getItemCount() == 2);
		// Measured and laid out by hand at 480 by 800 so the RecyclerView creates child views;
		// getChildAt(1) is then the second row, carol's, since alice's comes first.
		accounts.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		accounts.layout(0, 0, 480, 800);
		accounts.getChildAt(1).performClick();
		// Picking an account shows a new action dialog, so the list is fetched again rather than
		// reusing the old one.
		actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Choose account (carol@example.com)", actions.getAdapter().getItem(3));
		// Entry 0 places the call, now on the account that entry 3 names.
		shadowOf(actions).performItemClick(0);
		AppStartSupport.await("bob called", () -> Controllers.get().phone.getCallCount() == 1);
		// The active call's account id matches carol's, not alice's.
		assertEquals(carol.getId(), Controllers.get().phone.getActiveCall().getAccountId());
	}
}
