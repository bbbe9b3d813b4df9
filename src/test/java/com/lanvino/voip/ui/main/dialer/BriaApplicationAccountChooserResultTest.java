package com.lanvino.voip.ui.main.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dialer's account chooser, opened for a result in the started, licensed app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationAccountChooserResultTest {

	/**
	 * The account icon opens the chooser over the dialer, its rows named (user at domain for an
	 * account without a name); the pick comes back to the dialer, which makes it primary, and the
	 * chooser closes.
	 */
	@Test
	public void pickReachesTheDialerAndTheChooserCloses() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Account home = account("Home", "alice");
		// A null name makes the chooser label this row by user at domain, which is the label the
		// loop below looks for.
		Account work = account(null, "bob");
		Controllers.get().accounts.setPrimaryAccount(home);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.findViewById(R.id.dialer_account_icon).performClick();
		// The dialog the icon just opened is the latest one.
		Dialog chooser = ShadowDialog.getLatestDialog();
		RecyclerView list = chooser.findViewById(R.id.account_select_list);
		AppStartSupport.await("the account list", () -> list.getAdapter().getItemCount() == 2);
		// The dialog's list is not laid out by itself here, so it has no child rows until it is
		// measured and laid out; 480 by 800 leaves room for both rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Walks the laid-out child views, not adapter positions, and clicks only the row whose
		// label matches.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if ("bob@example.com".equals(((TextView) row.findViewById(R.id.account_select_list_item_name)).getText().toString())) {
				row.performClick();
			}
		}
		// Accounts are compared by id, so the check holds even if the object returned is a
		// different instance.
		assertEquals(work.getId(), Controllers.get().accounts.getPrimaryAccount().getId());
		assertFalse(chooser.isShowing());
		assertNotNull(main.findViewById(R.id.dialer_button_dial));
	}

	/**
	 * Enables the account without waiting for it to register; the chooser only needs it to exist.
	 */
	private static Account account(String name, String user) {
		AccountTemplate template = AppStartSupport.sipTemplate(user);
		template.set(EAccountSetting.AccountName, name);
		Account account = Controllers.get().accounts.createAccount(template).account;
		Controllers.get().accounts.enableAccount(account);
		return account;
	}
}
