/*
 * Checks the dialer's voicemail button against alice's account. With no voicemail number the
 * button shows a notice and calls nothing. Once her account's voicemail number is set to 8000, the
 * button fills the box with it instead of calling, and a long press on 1 then places the call to
 * 8000, flagged as a voicemail call.
 */
package com.lanvino.voip.ui.main.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dialer's voicemail button and long press on 1, in the started, licensed app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationVoicemailButtonTest {

	/**
	 * Without a voicemail number the button says so; with alice's 8000 it puts the number in the
	 * box, and a long press on 1 calls her voicemail.
	 */
	@Test
	public void theButtonShowsTheVoicemailNumberAndALongPressOnOneCallsIt() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Account alice = AppStartSupport.registeredAlice();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView number = main.findViewById(R.id.dialer_edit);

		main.findViewById(R.id.dialer_button_vm).performClick();
		// The button's notice is the latest dialog Robolectric saw, and its standard message view
		// holds the text compared.
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.msgVMNumberNotPresent), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
		notice.dismiss();

		// The voicemail number is changed by taking a transaction from alice's data, setting
		// VMNumber on it and applying it with updateAccount.
		AccountData.Transaction voicemail = alice.getData().getTransaction();
		voicemail.set(EAccountSetting.VMNumber, "8000");
		Controllers.get().accounts.updateAccount(alice, voicemail);
		main.findViewById(R.id.dialer_button_vm).performClick();
		// Dashes are stripped before comparing, so any formatting the box adds to the number does
		// not fail the check.
		assertEquals("8000", number.getText().toString().replace("-", ""));
		assertEquals(0, Controllers.get().phone.getCallCount());

		// The box is cleared so that the 8000 called can only come from the long press's voicemail
		// lookup, not from the text the button left there.
		number.setText("");
		main.findViewById(R.id.dialer_button_1).performLongClick();
		AppStartSupport.await("the voicemail call", () -> Controllers.get().phone.getCallCount() == 1);
		CallData call = Controllers.get().phone.getActiveCall();
		assertEquals("8000", call.getRemoteUser());
		assertTrue(call.isVoiceMail());
	}
}
