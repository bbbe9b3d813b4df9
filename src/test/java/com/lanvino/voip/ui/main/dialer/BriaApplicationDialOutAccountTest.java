/*
 * Starts the app and its service, buys the annual license and registers Home and Work, each with a
 * stored new-voicemail count; Home is made primary. With 100 typed in the dialer, a long press on
 * dial opens the account chooser. The test lays out its list by hand, reads each row's name and
 * badge, and clicks Work. The call must then go out to 100 on Work while Home stays primary, and
 * the chooser must close.
 */
package com.lanvino.voip.ui.main.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** Choosing the account a number is dialled on, in the started, licensed app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationDialOutAccountTest {

	/**
	 * With Home (primary, 3 new voicemails) and Work (12) registered, a long press on dial with 100
	 * typed opens the account chooser, which shows each account's voicemail count ("9+" above 9);
	 * Work picked there places the call on Work, and the chooser closes.
	 */
	@Test
	public void theCallGoesOutOnTheChosenAccountWhoseVoicemailCountsShow() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		// 3 is shown as it is, while 12 is above 9 and should show as "9+".
		Account home = account("Home", "alice", 3);
		Account work = account("Work", "bob", 12);
		Controllers.get().accounts.setPrimaryAccount(home);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		((TextView) main.findViewById(R.id.dialer_edit)).setText("100");
		// A long press opens the chooser, where a plain tap would dial on the primary account.
		main.findViewById(R.id.dialer_button_dial).performLongClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		RecyclerView list = chooser.findViewById(R.id.account_select_list);
		AppStartSupport.await("the account list", () -> list.getAdapter().getItemCount() == 2);
		// The dialog's list is not laid out by itself, so it is measured and laid out for its two
		// rows to exist as children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Badge text keyed by each row's account name, e.g. Home to "3" and Work to "9+".
		Map<String, String> badges = new HashMap<>();
		View workRow = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			String name = ((TextView) row.findViewById(R.id.account_select_list_item_name)).getText().toString();
			badges.put(name, ((TextView) row.findViewById(R.id.account_select_badge_info)).getText().toString());
			if ("Work".equals(name)) {
				workRow = row;
			}
		}
		assertEquals("3", badges.get("Home"));
		// 12 is above 9, so the badge caps at "9+".
		assertEquals("9+", badges.get("Work"));

		workRow.performClick();
		AppStartSupport.await("the call", () -> Controllers.get().phone.getCallCount() == 1);
		CallData call = Controllers.get().phone.getActiveCall();
		assertEquals("100", call.getRemoteUser());
		// The call is placed on the picked Work account.
		assertEquals(work.getId(), call.getAccountId());
		// Picking from this chooser does not change the primary account, which is still Home.
		assertEquals(home.getId(), Controllers.get().accounts.getPrimaryAccount().getId());
		assertFalse(chooser.isShowing());
	}

	/** A registered account with its new voicemail count, as its message summary stores it. */
	private static Account account(String name, String user, int newVoicemails) {
		AccountTemplate template = AppStartSupport.sipTemplate(user);
		template.set(EAccountSetting.AccountName, name);
		Account account = Controllers.get().accounts.createAccount(template).account;
		Controllers.get().accounts.enableAccount(account);
		// Waits for registration before the count is written.
		AppStartSupport.await(name + " registered", () -> account.getState() == ERegistrationState.Registered);
		// The count is set in a transaction on the account's data and applied through
		// updateAccount, which is how the app stores it.
		AccountData.Transaction counts = account.getData().getTransaction();
		counts.set(EAccountSetting.NewVMCount, newVoicemails);
		Controllers.get().accounts.updateAccount(account, counts);
		return account;
	}
}
