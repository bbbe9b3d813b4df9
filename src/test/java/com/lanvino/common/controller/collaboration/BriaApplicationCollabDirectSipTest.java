/*
 * Starts the app and takes the SipPhone from the first SipStackManager emission. It builds a
 * ConferenceEntityManagerImpl directly from that phone, the settings, the accounts controller and
 * the phone's SipAccountApi. createDirectSipAccount parses JSON with one account and one
 * conversation block and returns the new account's id. The test uses that id both to look the
 * account up and to remove it.
 */
package com.lanvino.common.controller.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.collaboration.rx.impl.ConferenceEntityManagerImpl;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The temporary direct SIP account of a conference call (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCollabDirectSipTest {

	/** The bridge's provisioning JSON gives a temporary SIP account over TLS with encrypted audio and STUN found by DNS SRV; it is removed by its id. */
	@Test
	public void aTemporaryAccountIsMadeFromTheJsonAndRemoved() {
		AppStartSupport.startedApp();
		// blockingFirst waits until a stack manager has been emitted.
		SipPhone phone = SipStackManagerInstanceObservable.getObservable().blockingFirst().getSipPhone();
		ConferenceEntityManagerImpl manager = new ConferenceEntityManagerImpl(org.robolectric.RuntimeEnvironment.getApplication(), Controllers.get().settings,
				Controllers.get().accounts, SipAccountApi.get(phone), phone);
		// The JSON holds no field for audio encryption or incoming calls, yet the account checks
		// below expect Always encryption and incoming calls off.
		String json = "{\"accounts\": [{\"username\": \"collab7\", \"domain\": \"bridge.example.com\", \"password\": \"pw\","
				+ " \"outboundProxy\": \"proxy.example.com\", \"sipTransportType\": 4}],"
				+ " \"conversations\": [{\"natTraversalMode\": 2, \"natTraversalServerSource\": 1, \"natTraversalServer\": \"stun.example.com\"}]}";

		Integer id = manager.createDirectSipAccount(json);
		Account account = Controllers.get().accounts.getAccount(id);
		assertTrue(account.isTemporary());
		// The nickname is fixed and not taken from the JSON.
		assertEquals("Collab SIP", account.getNickname());
		// The username and domain come straight from the JSON account.
		assertEquals("collab7@bridge.example.com", account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain));
		assertEquals("proxy.example.com", account.getStr(EAccountSetting.OutProxy));
		assertFalse(account.getBool(EAccountSetting.AllowIncomingCalls));
		assertEquals(ESipTransportType.TLS, account.getData().getEnum(EAccountSetting.SipTransport, ESipTransportType.class));
		assertEquals(EEncryptAudio.Always, account.getData().getEnum(EAccountSetting.EncryptAudio, EEncryptAudio.class));
		assertTrue(account.getBool(EAccountSetting.UseStunWifi) && account.getBool(EAccountSetting.UseDnsSrv));
		assertEquals("stun.example.com", account.getStr(EAccountSetting.StunTurnSrv));

		manager.removeSipAccount(id);
		// Once removed, the id no longer resolves to any account.
		assertNull(Controllers.get().accounts.getAccount(id));
	}
}
