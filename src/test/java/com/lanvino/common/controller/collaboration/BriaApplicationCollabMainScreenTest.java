package com.lanvino.common.controller.collaboration;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The conference's events on the main screen (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCollabMainScreenTest {

	/** A conference entered from a link whose audio cannot be joined (no SIP account) tells why on the main screen. */
	@Test
	public void theConferenceCallErrorIsShown() throws Exception {
		AppStartSupport.createStartedService(AppStartSupport.startedApp());
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		ICollaborationActions collab = CollabAppSupport.collabOn();

		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(CollabAppSupport.LINK))).setup();
		AppStartSupport.await("the conference entered", collab::isConferenceLive);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tNoActiveSipAccount), ShadowToast.getTextOfLatestToast());
	}
}
