package com.lanvino.common.controller.collaboration;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.outside.store.AppStore;

import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.counterpath.sdk.SipVccsAccount;
import com.counterpath.sdk.SipVccsAccountApi;
import com.counterpath.sdk.handler.SipVccsAccountHandler;
import com.counterpath.sdk.pb.VccsConference;

import org.junit.Before;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Support for the conference tests (each a BriaApplication*Test, so each starts the app in a JVM of
 * its own): the started, licensed app with alice@example.com registered over the SIP stand-in and
 * conferences turned on, the bridge at conf.example.com in the group "acme" with alice's login.
 */
public abstract class CollabAppSupport {

	static final String LINK = "https://conf.example.com/acme/4242";

	BriaApplication mApp;
	Account mAlice;
	ICollaborationActions mCollab;

	@Before
	public void setUp() throws Exception {
		mApp = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(mApp);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		mAlice = AppStartSupport.registeredAlice();
		mCollab = collabOn();
	}

	/** Turns conferences on, with the bridge and login of the tests. */
	public static ICollaborationActions collabOn() {
		Controllers.get().settings.set(ESetting.FeatureCollaboration, true);
		Controllers.get().settings.set(ESetting.CollaborationEnabled, true);
		Controllers.get().settings.set(ESetting.VccsUrl, "wss://conf.example.com:8990/acme");
		Controllers.get().settings.set(ESetting.VccsGroup, "acme");
		Controllers.get().settings.set(ESetting.ProvisioningUsername, "alice");
		return Controllers.get().collaboration;
	}

	/** Another user's client on the bridge, straight on the SDK stand-in, entered into the conference of the code. */
	static SipVccsAccount participant(String name, String code) {
		SipVccsAccount account = SipVccsAccountApi.get(SipStackManagerInstanceObservable.getObservable().blockingFirst().getSipPhone())
				.newAccount("wss://conf.example.com:8990/acme", "acme", "", "", name, "");
		account.enable();
		account.subscribe(code, "", name + "@example.com", 1, 19);
		return account;
	}

	/** Bob hosts his own conference, straight on the SDK stand-in, and gives it a PIN. */
	static VccsConference.ConferenceDetails bobsConferenceWithPin(String pin) {
		List<VccsConference.ConferenceDetails> entered = new CopyOnWriteArrayList<>();
		SipVccsAccount bob = SipVccsAccountApi.get(SipStackManagerInstanceObservable.getObservable().blockingFirst().getSipPhone())
				.newAccount("wss://conf.example.com:8990/acme", "acme", "bob", "", "Bob", "");
		bob.addHandler((SipVccsAccountHandler) Proxy.newProxyInstance(SipVccsAccountHandler.class.getClassLoader(),
				new Class<?>[]{SipVccsAccountHandler.class}, (proxy, method, args) -> {
					if (method.getName().equals("onSubscribeResult") && args[1] != null) entered.add((VccsConference.ConferenceDetails) args[1]);
					return method.getDeclaringClass() == Object.class && method.getName().equals("equals") ? proxy == args[0] : null;
				}));
		bob.enable();
		bob.subscribe("", "", "bob@example.com", 1, 19);
		AppStartSupport.await("bob's conference", () -> !entered.isEmpty());
		bob.setPin(entered.get(0).getConferenceId(), pin);
		return entered.get(0);
	}

	/** Waits until the conference is entered and its audio call to the bridge is connected. */
	public static void awaitJoined(ICollaborationActions collab) {
		AppStartSupport.await("conference entered with its call connected", () -> collab.isConferenceLive() && collab.hasConferenceCall()
				&& collab.getConferenceCall().getCallState() == ECallStates.STATE_CONNECTED);
	}
}
