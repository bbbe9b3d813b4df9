package com.lanvino.voip.ui.main.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.collaboration.CollabAppSupport;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dialer's quick start menu in the started, licensed app with conferences on (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationQuickStartTest {

	/**
	 * With conferences the voicemail button opens the quick start menu: copying the conference link
	 * outside an own conference answers the dialer with an error it shows, as a prefix call with the box
	 * empty does (no call to the prefix alone); the voicemail item opens
	 * the voicemail screen, whose row follows alice's account (her new voicemail number) and calls it.
	 */
	@Test
	public void menuItemsAnswerTheDialerAndVoicemailOpensItsScreen() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Account alice = AppStartSupport.registeredAlice();
		CollabAppSupport.collabOn();
		Controllers.get().settings.set(ESetting.FeatureCustomPrefixCalling, true);
		Controllers.get().settings.set(ESetting.CustomPrefixCallingEnabled, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.findViewById(R.id.dialer_button_vm).performClick();
		clickRow(main, app.getString(R.string.tCollab_CopyConferenceLinkToClipboard));
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.tCollab_NoOwnConference), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
		error.dismiss();
		assertTrue(main.findViewById(R.id.dialer_button_vm).isShown());

		main.findViewById(R.id.dialer_button_vm).performClick();
		clickRow(main, app.getString(R.string.tPrefixCall));
		error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.tInvalidNumberDialed), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
		assertEquals(0, Controllers.get().phone.getCallCount());
		error.dismiss();

		main.findViewById(R.id.dialer_button_vm).performClick();
		clickRow(main, app.getString(R.string.tVoiceMail));
		View call = main.findViewById(R.id.voicemail_details_bCallVoiceMail);
		assertFalse(call.isEnabled());
		AccountData.Transaction voicemail = alice.getData().getTransaction();
		voicemail.set(EAccountSetting.VMNumber, "8000");
		Controllers.get().accounts.updateAccount(alice, voicemail);
		AppStartSupport.await("the row with her voicemail number", () -> main.findViewById(R.id.voicemail_details_bCallVoiceMail).isEnabled());
		main.findViewById(R.id.voicemail_details_bCallVoiceMail).performClick();
		AppStartSupport.await("the voicemail call", () -> Controllers.get().phone.getCallCount() == 1);
		assertEquals("8000", Controllers.get().phone.getActiveCall().getRemoteUser());
	}

	/** Taps the quick start menu's row with the text. */
	public static void clickRow(MainActivity main, String text) {
		RecyclerView list = main.findViewById(R.id.quick_start_list);
		AppStartSupport.await("the menu", () -> list.getAdapter().getItemCount() > 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (text.equals(((TextView) row.findViewById(R.id.list_item_title)).getText().toString())) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}
}
