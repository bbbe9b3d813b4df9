package com.lanvino.voip.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher's main coordinator in the started, licensed app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationMainTabsTest {

	/** The dialer shows first; each tab shows its screen; a missed call puts a badge on the call log tab,
	 * taken off when its notification is swiped away (all marked read). */
	@Test
	public void tabsShowTheirScreensAndTheCallLogTabCountsMissedCalls() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertFalse(main.isFinishing());
		assertNotNull(main.findViewById(R.id.dialer_button_dial));
		assertTrue(main.findViewById(R.id.main_tab_dialer).isSelected());

		main.findViewById(R.id.main_tab_contacts).performClick();
		assertNotNull(main.findViewById(R.id.contacts_list_screen_tabs));
		main.findViewById(R.id.main_tab_chat).performClick();
		assertNotNull(main.findViewById(R.id.conversation_list));
		main.findViewById(R.id.main_tab_history).performClick();
		assertNotNull(main.findViewById(R.id.calllog_list_screen_list));
		assertTrue(main.findViewById(R.id.main_tab_history).isSelected());
		assertFalse(main.findViewById(R.id.main_tab_dialer).isSelected());

		BriaGraph.INSTANCE.getCallLogApi().put(new CallLogEntity(0, "100", CallType.MISSED, 1, 0, "", -1, "", "", "", "", "", "",
				false, "", true)).blockingGet();
		TextView badge = main.findViewById(R.id.main_tab_history_badge);
		AppStartSupport.await("the missed-call badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());

		// swiping the missed-call notification away marks the missed calls read: the badge goes
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AppStartSupport.await("the missed-call notification", () -> shadowOf(notifications).size() == 1);
		shadowOf(notifications).getAllNotifications().get(0).deleteIntent.send();
		AppStartSupport.await("the badge cleared", () -> badge.getVisibility() == View.GONE);
		assertEquals(0, (int) BriaGraph.INSTANCE.getCallLogApi().getCountOfUnreadMissedCalls().blockingFirst());
	}
}
