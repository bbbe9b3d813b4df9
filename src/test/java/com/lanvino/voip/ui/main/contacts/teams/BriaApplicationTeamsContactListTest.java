package com.lanvino.voip.ui.main.contacts.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.contacts.buddy.AddNewXmppBuddyResult;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.ui.main.contacts.ContactListPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The Teams contact list of the started app licensed for IM & presence, in its Teams layout (own JVM,
 * see pom): the buddies of the team (hard-wired XMPP) account are recognised and listed in the team
 * tab, not among the other buddies; the details of one are asked for as a team XMPP buddy.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationTeamsContactListTest {

	private static Account registered(String user, boolean team) {
		AccountTemplate template = new AccountTemplate("test", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, user);
		template.set(EAccountSetting.Domain, "example.com");
		template.set(EAccountSetting.Hardwired, team);
		Account account = Controllers.get().accounts.createAccount(template).account;
		AppStartSupport.await(user + " registered", () -> account.getState() == ERegistrationState.Registered);
		return account;
	}

	@Test
	public void teamBuddiesAreRecognisedAndListedInTheTeamTab() {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
		AppStartSupport.startedApp();
		Controllers controllers = Controllers.get();
		controllers.settings.set(ESetting.FeatureX, true);
		Account team = registered("bob", true);
		Account other = registered("eve", false);
		assertEquals(AddNewXmppBuddyResult.OK, controllers.buddy.addXmppBuddy(team, "carol", "Carol"));
		assertEquals(AddNewXmppBuddyResult.OK, controllers.buddy.addXmppBuddy(other, "dave", "Dave"));
		AppStartSupport.await("both buddies", () -> java.util.stream.StreamSupport.stream(controllers.buddy.getXmppBuddies().spliterator(), false).count() == 2);
		for (XmppBuddy buddy : controllers.buddy.getXmppBuddies()) {
			assertEquals(buddy.getDisplayName().equals("Carol"), BriaGraph.INSTANCE.getTeams().isBuddyFromTeam(buddy));
		}

		List<PresenterEvent> events = new ArrayList<>();
		BriaTeamsContactListPresenter list = AppStartSupport.subscribed(new BriaTeamsContactListPresenter(), events);
		list.changedFilterTab(EContactsFilterType.TEAM);
		AppStartSupport.await("the team listed", () -> list.getDataProvider().getItemsCount() == 1);
		list.setActiveItemPosition(0);
		list.viewDetailsScreen();
		Bundle details = (Bundle) events.get(events.size() - 1).getData();
		assertEquals(EContactsFilterType.TEAM, details.getSerializable("CONTACT_TYPE"));
		assertEquals("XMPP", details.getString("CONTACT_SUB_TYPE"));
		assertTrue(details.getString("KEY_BUDDY_ID").contains("carol@example.com"));

		list.changedFilterTab(EContactsFilterType.BUDDIES);
		AppStartSupport.await("the other buddies listed", () -> list.getDataProvider().getItemsCount() == 1);
		assertFalse(BriaGraph.INSTANCE.getTeams().isBuddyFromTeam((XmppBuddy) list.getDataProvider().getItemAt(0)));
	}
}
