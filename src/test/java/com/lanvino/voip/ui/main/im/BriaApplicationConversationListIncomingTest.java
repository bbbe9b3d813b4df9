package com.lanvino.voip.ui.main.im;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipInstantMessageApi;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The chat tab's SMS list while it is shown (own JVM, see pom), alice's SIP account taking SMS and a
 * number texting her from its own account on the SDK stand-in: the number's first text brings its
 * row, its next one replaces the row's last text; the row counts them unread until they are read.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationConversationListIncomingTest {

	@Test
	public void textsArrivingShowOnTheShownList() throws Exception {
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.createStartedService(AppStartSupport.startedApp());
		Controllers.get().settings.set(ESetting.Sms, true);
		AccountTemplate template = AppStartSupport.sipTemplate("alice");
		template.set(EAccountSetting.IsSMS, true);
		Account alice = Controllers.get().accounts.createAccount(template).account;
		Controllers.get().accounts.enableAccount(alice);
		AppStartSupport.await("alice registered", () -> alice.getState() == ERegistrationState.Registered);
		com.counterpath.sdk.pb.Account.AccountSettings settings = new com.counterpath.sdk.pb.Account.AccountSettings();
		settings.setUsername("2365550177");
		settings.setDomain("example.com");
		SipAccount number = SipAccountApi.get(SipStackManagerInstanceObservable.getObservable().blockingFirst().getSipPhone()).newAccount(settings);
		number.enable();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_chat).performClick();
		main.findViewById(R.id.conversation_list_tab_sms).performClick();
		ListView list = main.findViewById(R.id.conversation_list);
		SipInstantMessageApi.get(number).sendMessage("sip:alice@example.com", "Gate changed to B4", 1, "SMS");
		AppStartSupport.await("the number's row", () -> list.getCount() == 1 && list.getItemAtPosition(0).toString().endsWith(" (1)\nGate changed to B4"));
		SipInstantMessageApi.get(number).sendMessage("sip:alice@example.com", "Boarding now, row 12", 1, "SMS");
		AppStartSupport.await("its new last text", () -> list.getItemAtPosition(0).toString().endsWith(" (2)\nBoarding now, row 12"));
		assertEquals(1, list.getCount());

		list.performItemClick(list.getChildAt(0), 0, 0);
		AppStartSupport.await("the texts read", () -> Controllers.get().im.getImData().getNumberOfUnreadMessages() == 0);
		main.onBackPressed();
		AppStartSupport.await("the row read", () -> main.findViewById(R.id.conversation_list) != null
				&& ((ListView) main.findViewById(R.id.conversation_list)).getItemAtPosition(0).toString().matches("[^(]+\nBoarding now, row 12"));
	}
}
