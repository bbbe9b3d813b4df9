/*
 * Creates two XMPP accounts through registered, one flagged hardwired as the team account and one
 * not, and adds one buddy to each. It waits until both buddies are stored before opening any
 * screen. The TEAM filter of the contacts tab must then list only Carol, the team account's buddy,
 * and a tap on her must open her details. Back from there, the BUDDIES filter must list only Dave,
 * the other account's buddy.
 */
package com.lanvino.voip.ui.main.contacts.teams;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.contacts.buddy.AddNewXmppBuddyResult;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.contacts.BuddiesAppSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Teams contact list of the started app licensed for IM & presence, in its Teams layout (own JVM,
 * see pom): the buddies of the team (hard-wired XMPP) account are listed in the team tab of the
 * contacts tab, not among the other buddies; a tap on one opens the buddy's details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.ImPresenceBoughtApp.class)
public class BriaApplicationTeamsContactListTest {

	/**
	 * Builds a generic XMPP template for user at example.com; team sets Hardwired, which decides
	 * the tab its buddies appear in. Blocks until the account registers, so buddies can be added
	 * to it right away.
	 */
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
	public void teamBuddiesAreListedInTheTeamTabAndOneOpened() throws Exception {
		AppStartSupport.startedApp();
		Controllers controllers = Controllers.get();
		// Turned on before any account is created.
		controllers.settings.set(ESetting.FeatureX, true);
		Account team = registered("bob", true);
		Account other = registered("eve", false);
		// Each add must report OK at once, while the buddy list itself fills later, hence the wait
		// below.
		assertEquals(AddNewXmppBuddyResult.OK, controllers.buddy.addXmppBuddy(team, "carol", "Carol"));
		assertEquals(AddNewXmppBuddyResult.OK, controllers.buddy.addXmppBuddy(other, "dave", "Dave"));
		// The buddies are counted through a stream over their spliterator; 2 means both adds
		// landed.
		AppStartSupport.await("both buddies", () -> java.util.stream.StreamSupport.stream(controllers.buddy.getXmppBuddies().spliterator(), false).count() == 2);

		MainActivity main = BuddiesAppSupport.contactsTab(EContactsFilterType.TEAM);
		RecyclerView list = main.findViewById(R.id.fast_scroller_recycler);
		// Only Carol is expected here, because Dave belongs to the account that is not hardwired.
		AppStartSupport.await("the team listed", () -> list.getAdapter().getItemCount() == 1);
		BuddiesAppSupport.row(main, 0).performClick();
		AppStartSupport.await("Carol's details", () -> main.findViewById(R.id.buddy_display_name) != null
				&& "Carol".equals(((TextView) main.findViewById(R.id.buddy_display_name)).getText().toString()));

		main.onBackPressed(); // from her details to the team, then to the other buddies
		BuddiesAppSupport.selectTab(main, EContactsFilterType.BUDDIES);
		// The name is checked as well as the count, to tell Dave from Carol.
		AppStartSupport.await("the other buddies listed", () -> list.getAdapter().getItemCount() == 1
				&& "Dave".equals(((TextView) BuddiesAppSupport.row(main, 0).findViewById(R.id.person_item_name1)).getText().toString()));
	}
}
