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

import org.junit.Before;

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

	/** Waits until the conference is entered and its audio call to the bridge is connected. */
	public static void awaitJoined(ICollaborationActions collab) {
		AppStartSupport.await("conference entered with its call connected", () -> collab.isConferenceLive() && collab.hasConferenceCall()
				&& collab.getConferenceCall().getCallState() == ECallStates.STATE_CONNECTED);
	}
}
