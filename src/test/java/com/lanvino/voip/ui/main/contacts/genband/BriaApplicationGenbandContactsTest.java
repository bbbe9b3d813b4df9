package com.lanvino.voip.ui.main.contacts.genband;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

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
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.outside.store.AppStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The Genband contact tabs of the licensed started app (own JVM, see pom) over the SOPI address
 * book server of the SDK stand-in: a directory entry found, added as a friend whose presence shows,
 * then edited and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationGenbandContactsTest {

	private static final String SOPI = "https://sopi.example.com";

	private final List<PresenterEvent> mEvents = new ArrayList<>();

	private PresenterEvent lastOf(Enum<?> type) {
		PresenterEvent found = null;
		for (PresenterEvent event : mEvents) {
			if (event.getType() == type) {
				found = event;
			}
		}
		return found;
	}

	/** The started app with the Genband feature, and alice registered with her personal address book on the SOPI server. */
	public static void aliceOnGenband() {
		Settings settings = Settings.get(RuntimeEnvironment.getApplication());
		settings.set(ESetting.FeatureGenband, true);
		settings.set(ESetting.ImPresence, true); // presence is read once, as the controllers start
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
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
	public void directoryEntryBecomesAFriendWithPresenceThenIsEditedAndDeleted() {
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

		GenbandContactsListPresenter list = AppStartSupport.subscribed(new GenbandContactsListPresenter(), mEvents);
		list.changedFilterTab(EContactsFilterType.DIRECTORY);
		IContactActionDataProvider<?> directory = list.getDataProvider();
		list.initSearch("sto");
		AppStartSupport.await("Bob found", () -> directory.getItemsCount() == 1);
		list.setActiveItemPosition(0);
		list.calculateIsAlreadyFriend();
		AppStartSupport.await("checked", () -> lastOf(GenbandContactsListPresenter.Events.UPDATE_CALCULATE_ALREADY_FRIEND) != null);
		assertEquals(false, lastOf(GenbandContactsListPresenter.Events.UPDATE_CALCULATE_ALREADY_FRIEND).getData());

		Bundle entry = list.getActiveItemData();
		entry.putString("SCREEN_ACTION", "ACTION_EDIT");
		GenbandContactEditPresenter add = AppStartSupport.subscribed(new GenbandContactEditPresenter(), mEvents);
		add.start(entry);
		add.setIsPresenceChecked(true);
		add.handleSaveContact(false);

		list.changedFilterTab(EContactsFilterType.FRIENDS);
		IContactActionDataProvider<?> friends = list.getDataProvider();
		AppStartSupport.await("Bob a friend, online", () -> friends.getItemsCount() == 1
				&& ((GenbandFriendDataObject) friends.getItemAt(0)).getPresence() != null
				&& ((GenbandFriendDataObject) friends.getItemAt(0)).getPresence().isStatusOnline());

		list.setActiveItemPosition(0);
		Bundle friend = list.getActiveItemData();
		friend.putString("SCREEN_ACTION", "ACTION_EDIT");
		GenbandContactEditPresenter edit = AppStartSupport.subscribed(new GenbandContactEditPresenter(), mEvents);
		edit.start(friend);
		edit.updateCompany("bobby");
		edit.setIsPresenceChecked(true);
		edit.handleSaveContact(false);
		AppStartSupport.await("renamed", () -> friends.getItemsCount() == 1
				&& ((GenbandFriendDataObject) friends.getItemAt(0)).getNickName().equals("bobby"));

		list.setActiveItemPosition(0);
		list.deleteActiveItem();
		AppStartSupport.await("deleted", () -> friends.getItemsCount() == 0);
	}
}
