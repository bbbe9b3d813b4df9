/*
 * Starts the licensed app with one enabled SIP account named Home, then checks the dialer header's
 * bar. The header's name and status text views must show content, and each must reach a contrast
 * ratio of at least 4.5 against the bar's colour, the WCAG minimum for normal text.
 */
package com.lanvino.voip.ui.main.dialer;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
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

/** The dialer's header in the started, licensed app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationDialerHeaderTest {

	/** The primary account's name and status show on the header's bar in colours that can be read on it. */
	@Test
	public void accountNameAndStatusCanBeReadOnTheBar() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AccountTemplate template = AppStartSupport.sipTemplate("alice");
		template.set(EAccountSetting.AccountName, "Home");
		// createAccount returns a result that holds the new account, and enabling that account is
		// what gives the header a name and a status to show.
		Account home = Controllers.get().accounts.createAccount(template).account;
		Controllers.get().accounts.enableAccount(home);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		TextView name = main.findViewById(R.id.dialer_account_name);
		TextView status = main.findViewById(R.id.dialer_account_status);
		// The colours are read only once the name reads Home and the status has some text, so the
		// contrast check covers the texts the account put there.
		AppStartSupport.await("the account's name and status", () -> "Home".contentEquals(name.getText()) && status.length() > 0);
		// The bar's background must be a ColorDrawable or this cast fails; its single colour is
		// the one both texts are measured against.
		int bar = ((ColorDrawable) main.findViewById(R.id.dialer_action_bar).getBackground()).getColor();
		assertTrue(ColorUtils.calculateContrast(name.getCurrentTextColor(), bar) >= 4.5);
		assertTrue(ColorUtils.calculateContrast(status.getCurrentTextColor(), bar) >= 4.5);
	}
}
