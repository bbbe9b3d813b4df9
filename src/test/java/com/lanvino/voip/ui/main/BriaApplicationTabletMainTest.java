package com.lanvino.voip.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.calllog.CallLogListPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The launcher on a tablet, in the started, licensed app (a JVM of its own, see pom), and its call log's tablet behaviour. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class BriaApplicationTabletMainTest {

	/**
	 * The tablet coordinator heads the tabs with the primary account's status: here there is no account.
	 * The call log in the tablet configuration selects a group and shows its details instead of expanding it.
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

		// the call log on a tablet: the first group is selected and its details shown; a tap selects another
		BriaGraph.INSTANCE.getCallLogApi().put(new CallLogEntity(0, "100", CallType.MISSED, 2, 0, "", -1, "", "", "", "", "", "", false, "", true),
				new CallLogEntity(0, "200", CallType.OUTGOING, 1, 0, "", -1, "", "", "", "", "", "", false, "", false)).blockingGet();
		List<PresenterEvent> events = new ArrayList<>();
		CallLogListPresenter calls = new CallLogListPresenter();
		calls.onCreate();
		AppStartSupport.await("the call log", () -> calls.getItemsCount() == 2);
		calls.subscribe(new AbstractScreen<CallLogListPresenter>() {
			@Override
			public Class<? extends CallLogListPresenter> getPresenterClass() {
				return CallLogListPresenter.class;
			}

			@Override
			public boolean isInTabletMode() {
				return AndroidUtils.Screen.isTablet(main);
			}

			@Override
			public void onPresenterEvent(PresenterEvent event) {
				events.add(event);
			}
		});
		AppStartSupport.await("the first group's details", () -> calls.getSelectedPosition() == 0 && !events.isEmpty()
				&& events.get(events.size() - 1).getType() == CallLogListPresenter.Events.SHOW_CALL_LOG_DETAILS);
		assertEquals(calls.getGroupItemAt(0).getId(), ((Bundle) events.get(events.size() - 1).getData()).getLong("KEY_CALL_LOG_DETAILS_GROUP_ID"));
		calls.onItemClicked(1);
		assertEquals(1, calls.getSelectedPosition());
		assertEquals(2, calls.getItemsCount()); // selected, not expanded
		assertEquals(calls.getGroupItemAt(1).getId(), ((Bundle) events.get(events.size() - 1).getData()).getLong("KEY_CALL_LOG_DETAILS_GROUP_ID"));
		calls.onDestroy();
	}
}
