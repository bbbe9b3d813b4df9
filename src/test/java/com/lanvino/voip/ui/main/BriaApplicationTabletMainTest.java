package com.lanvino.voip.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.annotation.Config;

/** The launcher on a tablet, in the started, licensed app (a JVM of its own, see pom), and its call log's tablet behaviour. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class BriaApplicationTabletMainTest {

	/**
	 * The tablet coordinator heads the tabs with the primary account's status: here there is no account.
	 * The call log tab in the tablet configuration selects a group and shows its calls beside the list instead of expanding it.
	 */
	@Test
	public void theTabletCoordinatorShowsTheAccountStatusOverTheTabs() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertNotNull(main.findViewById(R.id.dialer_button_dial));
		TextView account = main.findViewById(R.id.main_coordinator_account);
		AppStartSupport.await("the account status", () -> account.getText().length() > 0);
		assertEquals(app.getString(R.string.tNoActiveAccount), account.getText().toString().trim());

		// the call log on a tablet: the first group is selected and its calls shown beside the list; a tap shows another's
		BriaGraph.INSTANCE.getCallLogApi().put(new CallLogEntity(0, "100", CallType.MISSED, 3, 0, "", -1, "", "", "", "", "", "", false, "", true),
				new CallLogEntity(0, "100", CallType.INCOMING, 2, 0, "", -1, "", "", "", "", "", "", false, "", false),
				new CallLogEntity(0, "200", CallType.OUTGOING, 1, 0, "", -1, "", "", "", "", "", "", false, "", false)).blockingGet();
		main.findViewById(R.id.main_tab_history).performClick();
		ViewGroup details = main.findViewById(R.id.calllog_list_screen_details);
		AppStartSupport.await("the first group's calls", () -> details.getVisibility() == View.VISIBLE && details.getChildCount() == 3);
		assertTrue(((TextView) details.getChildAt(0)).getText().toString().contains("100"));
		RecyclerView list = main.findViewById(R.id.calllog_list_screen_list);
		AppStartSupport.await("the second group's row", () -> list.findViewHolderForAdapterPosition(1) != null);
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		AppStartSupport.await("the second group's call", () -> details.getChildCount() == 2);
		assertTrue(((TextView) details.getChildAt(0)).getText().toString().contains("200"));
		assertEquals(2, list.getAdapter().getItemCount()); // selected, not expanded
	}
}
