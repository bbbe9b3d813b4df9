package com.lanvino.voip.ui.main.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dialer's help link in the started, licensed app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationHelpLinkTest {

	/** With a help page branded, a tap on the dialer's logo shows it in the app under "Help"; back returns to the dialer. */
	@Test
	public void theLogoShowsTheHelpPage() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Controllers.get().settings.set(ESetting.HelpUrl, "https://help.example.com/app");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.findViewById(R.id.dialer_company_logo).performClick();
		WebView page = main.findViewById(R.id.web_view_screen_web_view);
		assertEquals("https://help.example.com/app", shadowOf(page).getLastLoadedUrl());
		assertEquals(app.getString(R.string.tHelp), ((TextView) main.findViewById(R.id.web_view_screen_title)).getText().toString());

		main.onBackPressed();
		assertNotNull(main.findViewById(R.id.dialer_button_dial));
	}
}
