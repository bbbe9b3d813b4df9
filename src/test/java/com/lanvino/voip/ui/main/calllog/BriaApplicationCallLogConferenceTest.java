package com.lanvino.voip.ui.main.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.collaboration.CollabAppSupport;
import com.lanvino.common.controller.collaboration.ICollaborationActions;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.dialer.BriaApplicationQuickStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Conference calls in the call log of the licensed started app with conferences on (own JVM, see
 * pom): the own conference hosted from the quick start menu and one joined by its link, each ended
 * with the call screen's End, are listed as conferences; the joined one's "Join conference" opens
 * its page in the web view, the hosted one's "Start my conference" hosts it again, and while it
 * goes on the joined one's call button, confirmed, joins that conference; "Delete conference"
 * empties the list.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCallLogConferenceTest {

	private static final String LINK = "https://conf.example.com/acme/4242";

	@Test
	public void conferenceCallsAreListedWithTheirActions() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStartSupport.registeredAlice();
		ICollaborationActions collab = CollabAppSupport.collabOn();
		MainActivity main = CallLogAppSupport.historyTab();

		main.findViewById(R.id.main_tab_dialer).performClick();
		main.findViewById(R.id.dialer_button_vm).performClick();
		BriaApplicationQuickStartTest.clickRow(main, app.getString(R.string.tCollab_CreateNewConference));
		CollabAppSupport.awaitJoined(collab);
		endOnCallScreen(app, collab);
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup();
		CollabAppSupport.awaitJoined(collab);
		endOnCallScreen(app, collab);

		main.findViewById(R.id.main_tab_history).performClick();
		RecyclerView list = main.findViewById(R.id.calllog_list_screen_list);
		AppStartSupport.await("both conferences listed", () -> list.getAdapter().getItemCount() == 2);
		assertEquals(2, BriaGraph.INSTANCE.getCallLogApi().getAll().blockingFirst().stream().filter(e -> e.getCallType() == CallType.CONFERENCE).count());
		assertEquals(LINK, BriaGraph.INSTANCE.getCallLogApi().getLast(CallType.CONFERENCE).blockingGet().getNumber());

		CallLogAppSupport.choose(main, 0, R.string.tJoinConference);
		AppStartSupport.await("the conference's page", () -> main.findViewById(R.id.web_view_screen_web_view) != null);
		assertEquals(LINK, shadowOf((WebView) main.findViewById(R.id.web_view_screen_web_view)).getLastLoadedUrl());
		main.onBackPressed();

		CallLogAppSupport.choose(main, 1, R.string.tStartMyConference);
		CollabAppSupport.awaitJoined(collab);
		assertTrue(collab.getMonitoredConference().isHost());
		CallLogAppSupport.row(main, 0).findViewById(R.id.calllog_group_item_call).performClick();
		AppStartSupport.await("asked to leave the own conference", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStartSupport.await("the linked conference joined", () -> collab.getMonitoredConference() != null && collab.equalsVccsLink(LINK));

		CallLogAppSupport.press(main, R.id.call_log_menu_delete_conference);
		AppStartSupport.await("the conferences deleted", () -> list.getAdapter().getItemCount() == 0);
	}

	/** Ends the conference's call with the End of the call screen that its call opened; the conference is left with it. */
	private static void endOnCallScreen(BriaApplication app, ICollaborationActions collab) {
		Intent started;
		do {
			AppStartSupport.await("the call UI", () -> shadowOf(app).peekNextStartedActivity() != null);
			started = shadowOf(app).getNextStartedActivity();
		} while (started.getComponent() == null || !started.getComponent().getClassName().equals(CallActivity.class.getName()));
		CallActivity activity = Robolectric.buildActivity(CallActivity.class, started).setup().get();
		activity.findViewById(R.id.call_screen_end_call).performClick();
		AppStartSupport.await("the conference left", () -> collab.getMonitoredConference() == null);
	}
}
