package com.lanvino.voip.ui.main.contacts.genband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipGenbandSopiApi;
import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.SipPresenceApi;
import com.counterpath.sdk.pb.Account.AccountSettings;
import com.counterpath.sdk.pb.Genbandsopi.AddressBookEntry;
import com.counterpath.sdk.pb.Presence;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.contacts.genband.GenbandContactModule;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.contacts.BuddiesAppSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The Genband contact tabs of the licensed started app (own JVM, see pom) over the SOPI address
 * book server of the SDK stand-in, through the contacts tab: a directory entry found, found again by
 * a search after the search was closed and the tab left, and added as a friend from its details,
 * whose presence shows; his nickname edited from his details, a friend added with the add item, and
 * he deleted from his row's menu; the call log tab of Genband.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.GenbandBrandApp.class)
public class BriaApplicationGenbandContactsTest {

	private static final String SOPI = "https://sopi.example.com";

	/** The started app of a Genband brand (IM & presence on and bought), and alice registered with her personal address book on the SOPI server. */
	public static void aliceOnGenband() {
		AppStartSupport.startedApp();
		BriaGraph.INSTANCE.getGenbandContactModule(); // made by the start's non-critical part, before alice's account is created
		AccountTemplate template = AppStartSupport.sipTemplate("alice");
		template.set(EAccountSetting.GenbandAccSopiServer, SOPI);
		template.set(EAccountSetting.GenbandAccEnablePersonalAddressBook, true);
		template.set(EAccountSetting.IsIMPresence, true);
		Account alice = Controllers.get().accounts.createAccount(template).account;
		Controllers.get().accounts.enableAccount(alice);
		AppStartSupport.await("alice registered", () -> alice.getState() == ERegistrationState.Registered);
	}

	@Test
	public void directoryEntryBecomesAFriendWithPresenceThenIsEditedAndDeleted() throws Exception {
		AddressBookEntry bob = new AddressBookEntry();
		bob.setNickname("bob");
		bob.setFirstName("Bob");
		bob.setLastName("Stone");
		bob.setPrimaryContact("bob@example.com");
		SipGenbandSopiApi.addDirectoryEntry(SOPI, bob);
		AccountSettings bobSettings = new AccountSettings();
		bobSettings.setUsername("bob");
		bobSettings.setDomain("example.com");
		SipAccount bobSip = SipAccountApi.get(new SipPhone() {
		}).newAccount(bobSettings);
		SipPresenceApi.get(bobSip).createPublication(3600).publish(Presence.CannedStatus_Available, "");
		aliceOnGenband();

		GenbandContactModule module = BriaGraph.INSTANCE.getGenbandContactModule();
		MainActivity main = BuddiesAppSupport.contactsTab(EContactsFilterType.DIRECTORY);
		RecyclerView list = main.findViewById(R.id.fast_scroller_recycler);
		ViewGroup search = main.findViewById(R.id.contacts_list_screen_search_view);
		((EditText) search.getChildAt(0)).setText("sto"); // the tab opens its search
		AppStartSupport.await("Bob found", () -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the search waits for typing to rest
			return list.getAdapter().getItemCount() == 1;
		});
		// the search closed (its results dropped) and the tab left; back there, a new search lists its results
		search.getChildAt(1).performClick();
		assertEquals(0, list.getAdapter().getItemCount());
		BuddiesAppSupport.selectTab(main, EContactsFilterType.FRIENDS);
		BuddiesAppSupport.selectTab(main, EContactsFilterType.DIRECTORY);
		((EditText) search.getChildAt(0)).setText("bob");
		AppStartSupport.await("Bob found again", () -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return list.getAdapter().getItemCount() == 1;
		});
		BuddiesAppSupport.row(main, 0).performClick();
		BuddiesAppSupport.details(main, "Bob Stone");
		main.findViewById(R.id.contact_display_screen_add_friend).performClick();
		AppStartSupport.await("the editor (his entry checked against the friends)", () -> main.findViewById(R.id.contact_edit_p_show_availability) != null);
		((ViewGroup) main.findViewById(R.id.contact_edit_p_show_availability)).getChildAt(0).performClick(); // his availability shown
		BuddiesAppSupport.press(main, R.id.mi_edit_save);
		AppStartSupport.await("Bob a friend, online", () -> module.getFriendContactByPrimaryAddress("bob@example.com") != null
				&& module.getFriendContactByPrimaryAddress("bob@example.com").getPresence() != null
				&& module.getFriendContactByPrimaryAddress("bob@example.com").getPresence().isStatusOnline());

		// his nickname edited from his details in the friends tab
		main.onBackPressed();
		BuddiesAppSupport.selectTab(main, EContactsFilterType.FRIENDS);
		AppStartSupport.await("Bob among the friends", () -> list.getAdapter().getItemCount() == 1);
		BuddiesAppSupport.row(main, 0).performClick();
		AppStartSupport.await("his details", () -> main.findViewById(R.id.contact_display_screen_name) != null);
		BuddiesAppSupport.press(main, R.id.miContactDetailsEdit);
		((EditText) main.findViewById(R.id.contact_edit_p_company)).setText("bobby");
		BuddiesAppSupport.press(main, R.id.mi_edit_save);
		AppStartSupport.await("renamed", () -> "bobby".equals(module.getFriendContactByPrimaryAddress("bob@example.com").getNickName()));
		AppStartSupport.await("the editor closed", () -> main.findViewById(R.id.contact_edit_p_company) == null); // saved, then closed on the main thread

		// a friend added with the tab's add item, and Bob deleted from his row's menu
		main.onBackPressed();
		BuddiesAppSupport.press(main, R.id.mi_add_contact);
		((EditText) main.findViewById(R.id.contact_edit_p_company)).setText("carol");
		ViewGroup phones = main.findViewById(R.id.contact_edit_p_phones_container);
		((EditText) phones.getChildAt(0).findViewById(R.id.contacts_edit_item_etNumber)).setText("carol@example.com");
		BuddiesAppSupport.press(main, R.id.mi_edit_save);
		AppStartSupport.await("Carol a friend", () -> module.getFriendContactByPrimaryAddress("carol@example.com") != null);
		AppStartSupport.await("both listed", () -> main.findViewById(R.id.contacts_list_screen_tabs) != null && list.getAdapter().getItemCount() == 2);
		BuddiesAppSupport.row(main, 0).performLongClick(); // bobby, sorted first
		BuddiesAppSupport.popup(main, R.string.tDelete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStartSupport.await("Bob deleted", () -> module.getFriendContactByPrimaryAddress("bob@example.com") == null);

		main.findViewById(R.id.main_tab_history).performClick(); // the call log of Genband
		assertNotNull(main.findViewById(R.id.calllog_list_screen_list));
	}
}
