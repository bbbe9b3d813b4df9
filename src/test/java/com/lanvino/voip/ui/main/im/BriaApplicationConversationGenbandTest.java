package com.lanvino.voip.ui.main.im;

import android.support.v7.widget.Toolbar;

import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.SipPresenceApi;
import com.counterpath.sdk.pb.Account.AccountSettings;
import com.counterpath.sdk.pb.Presence;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.contacts.genband.GenbandContactModule;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.contacts.genband.BriaApplicationGenbandContactsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** With the Genband feature, a SIP chat with bob, a friend of alice's address book (no SIP buddy): the title has his presence note. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.GenbandBrandApp.class)
public class BriaApplicationConversationGenbandTest {

	@Test
	public void aFriendsChatShowsHisPresenceNote() throws Exception {
		AccountSettings bobSettings = new AccountSettings();
		bobSettings.setUsername("bob");
		bobSettings.setDomain("example.com");
		SipPresenceApi.get(SipAccountApi.get(new SipPhone() {
		}).newAccount(bobSettings)).createPublication(3600).publish(Presence.CannedStatus_Available, "at lunch");
		BriaApplicationGenbandContactsTest.aliceOnGenband();
		GenbandContactModule module = BriaGraph.INSTANCE.getGenbandContactModule();
		GenbandFriendDataObject bob = new GenbandFriendDataObject(GenbandFriendDataObject.ContactType.ePab, "alice@example.com");
		bob.setNickName("bob");
		bob.setSoftphone("bob@example.com");
		bob.setBuddy(true);
		module.addAddressBookEntry(bob);
		AppStartSupport.await("Bob a friend, online", () -> module.getFriendContactByPrimaryAddress("bob@example.com") != null
				&& module.getFriendContactByPrimaryAddress("bob@example.com").getPresence() != null
				&& module.getFriendContactByPrimaryAddress("bob@example.com").getPresence().isStatusOnline());
		ChatTabAppSupport.conversation(2, "bob@example.com", "Call me back");
		AppStartSupport.createStartedService(RuntimeEnvironment.getApplication());
		MainActivity main = ChatTabAppSupport.chatTab();

		ChatTabAppSupport.opened(main, "bob");
		Toolbar toolbar = main.findViewById(R.id.screen_toolbar);
		AppStartSupport.await("his note under the title", () -> "at lunch".equals(String.valueOf(toolbar.getSubtitle())));
	}
}
