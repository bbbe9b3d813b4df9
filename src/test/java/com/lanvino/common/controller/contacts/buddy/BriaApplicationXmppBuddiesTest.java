/*
 * Exercises the buddy controller's XMPP roster operations on the started app. An XMPP account for
 * bob at example.com is created from a generic template; adding a buddy before it registers is
 * refused, after registration it succeeds once, and adding the same contact by full JID reports it
 * already exists. The single buddy is then renamed and removed, each change checked by polling the
 * display names the controller lists.
 */
package com.lanvino.common.controller.contacts.buddy;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.outside.store.AppStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * XMPP buddies on the started app licensed for IM & presence (own JVM, see pom), over the SDK
 * stand-in's roster: adding (refused before registration, then done once), renaming and removing a buddy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationXmppBuddiesTest {

	/**
	 * Collects display names in the controller's iteration order; the rename check compares
	 * against a one-element list, so only a single buddy is expected at that point.
	 */
	private static List<String> buddies(IBuddyCtrlEvents buddy) {
		List<String> names = new ArrayList<>();
		for (XmppBuddy xmppBuddy : buddy.getXmppBuddies()) {
			names.add(xmppBuddy.getDisplayName());
		}
		return names;
	}

	@Test
	public void buddiesAreAddedRenamedAndRemovedThroughTheRoster() {
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true); // bought before the start that reads it
		AppStartSupport.startedApp();
		Controllers controllers = Controllers.get();
		AccountTemplate template = new AccountTemplate("test", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "bob");
		template.set(EAccountSetting.Domain, "example.com");
		// Right after creation the account is not yet registered, which the first add relies on to
		// get AccountNotRegistered.
		Account bob = controllers.accounts.createAccount(template).account;
		IBuddyCtrlEvents buddy = controllers.buddy;
		assertEquals(AddNewXmppBuddyResult.AccountNotRegistered, buddy.addXmppBuddy(bob, "carol", "Carol"));
		AppStartSupport.await("registered", () -> bob.getState() == ERegistrationState.Registered);

		assertEquals(AddNewXmppBuddyResult.OK, buddy.addXmppBuddy(bob, "carol", "Carol"));
		AppStartSupport.await("Carol in the list", () -> buddies(buddy).contains("Carol"));
		assertEquals(AddNewXmppBuddyResult.BuddyAlreadyExists, buddy.addXmppBuddy(bob, "carol@example.com", "Carol"));

		// Carol is the only buddy at this point, so the first element is hers.
		XmppBuddy carol = buddy.getXmppBuddies().iterator().next();
		buddy.editBuddyName(carol, "Carol Ray");
		AppStartSupport.await("renamed", () -> buddies(buddy).equals(List.of("Carol Ray")));
		buddy.removeBuddy(carol);
		AppStartSupport.await("removed", () -> buddies(buddy).isEmpty());
	}
}
