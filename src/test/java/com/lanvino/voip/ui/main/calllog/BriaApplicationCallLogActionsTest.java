package com.lanvino.voip.ui.main.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.PushMessageDispatcher;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.outside.store.AppStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Call log jobs on the licensed started app (own JVM, see pom): a push cancelling a call writes a
 * missed-call entry; from the list it is called back (audio, video, with the prefix) through the phone controller, offered to a
 * new contact, and the missed calls are deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCallLogActionsTest {

	@Test
	public void aCancelledPushCallIsLoggedMissedCalledBackOfferedAsContactAndDeleted() {
		AppStartSupport.startedApp();
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Controllers controllers = Controllers.get();
		controllers.settings.set(ESetting.FeaturePush, true);
		controllers.settings.set(ESetting.PushAccountsManagedByClient, true);
		AccountTemplate template = new AccountTemplate("test", EAccountType.Sip, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		Account alice = controllers.accounts.createAccount(template).account;
		AppStartSupport.await("registered", () -> alice.getState() == ERegistrationState.Registered);
		AccountData.Transaction pushServer = alice.getData().getTransaction(); // as the push server's answer sets them
		pushServer.set(EAccountSetting.PushAccountUUID, "uuid-alice");
		pushServer.set(EAccountSetting.ServingClusterUrl, "https://push.example.com");
		controllers.accounts.updateAccount(alice, pushServer);

		Bundle push = new Bundle();
		push.putString("event", "cancel");
		push.putString("accountUUID", "uuid-alice");
		push.putString("servingClusterURL", "https://push.example.com");
		push.putString("caller", "sip:100@example.com;tag=1");
		PushMessageDispatcher.INSTANCE.dispatch(push);
		AppStartSupport.await("the missed call logged", () -> BriaGraph.INSTANCE.getCallLogApi().getCount().blockingGet() == 1);
		assertEquals("100", BriaGraph.INSTANCE.getCallLogApi().getLast(CallType.MISSED).blockingGet().getNumber());

		List<PresenterEvent> events = new ArrayList<>();
		CallLogListPresenter presenter = AppStartSupport.subscribed(new CallLogListPresenter(), events);
		AppStartSupport.await("the entry listed", () -> presenter.getItemsCount() == 1);

		presenter.onMenuCall(0);
		AppStartSupport.await("the call back", () -> controllers.phone.getCallCount() == 1);
		assertEquals("100", controllers.phone.getCallListCopy().get(0).getRemoteUser());
		presenter.onMenuVideoCall(0);
		AppStartSupport.await("the video call back", () -> controllers.phone.getCallCount() == 2);
		assertTrue(controllers.phone.getCallListCopy().get(1).isVideo());
		presenter.onMenuPrefixCall(0);
		AppStartSupport.await("the prefixed call back", () -> controllers.phone.getCallCount() == 3);
		assertEquals("*67100", controllers.phone.getCallListCopy().get(2).getRemoteUser());

		presenter.onMenuAddContact(0);
		PresenterEvent add = events.get(events.size() - 1);
		assertEquals(CallLogListPresenter.Events.SHOW_CONTACT_EDIT, add.getType());
		assertEquals("100", ((Bundle) add.getData()).getString("CONTACT_PHONE_NUMBER"));

		presenter.onMenuDeleteMissed();
		AppStartSupport.await("the missed calls deleted", () -> presenter.getItemsCount() == 0);
		presenter.onDestroy();
	}
}
