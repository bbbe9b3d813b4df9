package com.lanvino.common.controller.im.sip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.pb.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // BriaApplication is not in the build yet
public class SipChatCacheTest {

	@Test
	public void chatsAreKeyedByTheSdkAccountsUserAtDomainPortIncluded() {
		SipAccountApi api = SipAccountApi.get(new SipPhoneAndroid(RuntimeEnvironment.getApplication()));
		SipChatCache cache = new SipChatCache();
		cache.addSipChat(api.newAccount(settings("alice", "example.com")), "bob@example.com");

		// another SDK account object with the same user and domain finds the chat
		assertTrue(cache.isContaining(api.newAccount(settings("alice", "example.com")), "bob@example.com"));
		// the domain keeps its port, so the same user behind a port is another chat
		assertFalse(cache.isContaining(api.newAccount(settings("alice", "example.com:5060")), "bob@example.com"));
	}

	private static Account.AccountSettings settings(String user, String domain) {
		Account.AccountSettings s = new Account.AccountSettings();
		s.setUsername(user);
		s.setDomain(domain);
		return s;
	}
}
