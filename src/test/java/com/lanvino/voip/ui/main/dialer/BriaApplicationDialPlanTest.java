package com.lanvino.voip.ui.main.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.DialPlan;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** What the dialer does with the dialled number, in the started, licensed app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationDialPlanTest {

	/**
	 * A name with a space is refused with a warning and no call (the phone refuses it too); with
	 * alice's provisioned plan "&lt;9:&gt;xxx", 9100 typed on the keypad is called at once (and once only, though the box formats it) as 100,
	 * which her account's dialling rule then sends as 55100.
	 */
	@Test
	public void anInvalidNumberIsRefusedAndTheDialPlansRewriteTheTypedOne() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Account alice = AppStartSupport.registeredAlice();
		DialPlan rule = new DialPlan();
		rule.match = "1\\d\\d";
		rule.add = "55";
		AccountData.Transaction plans = alice.getData().getTransaction();
		plans.set(EAccountSetting.ProvisioningDialPlan, "(<9:>xxx)");
		plans.set(EAccountSetting.DialPlans, Collections.singletonList(rule));
		Controllers.get().accounts.updateAccount(alice, plans);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView number = main.findViewById(R.id.dialer_edit);

		number.setText("bob smith");
		main.findViewById(R.id.dialer_button_dial).performClick();
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.tDialNumberIncorrect1), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
		assertEquals(0, Controllers.get().phone.getCallCount());
		assertFalse(Controllers.get().phone.call("bob smith", null, null, CallData.ECallType.Generic));
		assertEquals(app.getString(R.string.tInvalidNumberDialed), Controllers.get().phone.getLastError().getDescription());
		warning.dismiss();

		number.setText("");
		for (int key : new int[]{R.id.dialer_button_9, R.id.dialer_button_1, R.id.dialer_button_0, R.id.dialer_button_0}) {
			main.findViewById(key).performClick();
		}
		AppStartSupport.await("the call, once", () -> Controllers.get().phone.getCallCount() == 1);
		CallData call = Controllers.get().phone.getActiveCall();
		assertEquals("100", call.getRemoteUserNoDialPlanApplied());
		assertEquals("55100", call.getRemoteUser());
		assertEquals(alice.getId(), call.getAccountId());
	}
}
