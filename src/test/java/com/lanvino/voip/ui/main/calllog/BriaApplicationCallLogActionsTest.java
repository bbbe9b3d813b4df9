/*
 * Logs a missed call from a push cancel message and drives that call-log entry from the call log
 * tab. A push-enabled SIP account is given the UUID and serving cluster URL that the pushed Bundle
 * carries, and the message is then sent through PushMessageDispatcher. The row's call button, its
 * long-press options and the toolbar menu are used in turn, and the results are read back from
 * controllers.phone's call list and from the call log API in BriaGraph. The same Bundle is reused
 * at the end with only the caller changed.
 */
package com.lanvino.voip.ui.main.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.PushMessageDispatcher;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Call log jobs on the licensed started app (own JVM, see pom): a push cancelling a call writes a
 * missed-call entry that the call log tab lists; the row's call button offers how to call it back
 * and calls it, its long-press options call it back with video, and "Delete missed" empties the list;
 * a cancelled call whose caller has no tag is logged as well.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCallLogActionsTest {

	@Test
	public void aCancelledPushCallIsListedMissedCalledBackAndDeleted() throws Exception {
		AppStartSupport.startedApp();
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Controllers controllers = Controllers.get();
		// Push and client-managed push accounts are switched on before the account is created.
		controllers.settings.set(ESetting.FeaturePush, true);
		controllers.settings.set(ESetting.PushAccountsManagedByClient, true);
		AccountTemplate template = new AccountTemplate("test", EAccountType.Sip, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		Account alice = controllers.accounts.createAccount(template).account;
		AppStartSupport.await("registered", () -> alice.getState() == ERegistrationState.Registered);
		// The transaction's values take effect only when applied by updateAccount below.
		AccountData.Transaction pushServer = alice.getData().getTransaction(); // as the push server's answer sets them
		pushServer.set(EAccountSetting.PushAccountUUID, "uuid-alice");
		pushServer.set(EAccountSetting.ServingClusterUrl, "https://push.example.com");
		controllers.accounts.updateAccount(alice, pushServer);

		Bundle push = new Bundle();
		push.putString("event", "cancel");
		// These two values match the ones stored on alice's account, so the push refers to her.
		push.putString("accountUUID", "uuid-alice");
		push.putString("servingClusterURL", "https://push.example.com");
		push.putString("caller", "sip:100@example.com;tag=1");
		PushMessageDispatcher.INSTANCE.dispatch(push);
		// Only the cancel message has written to the log, so the count is exactly 1.
		AppStartSupport.await("the missed call logged", () -> BriaGraph.INSTANCE.getCallLogApi().getCount().blockingGet() == 1);
		assertEquals("100", BriaGraph.INSTANCE.getCallLogApi().getLast(CallType.MISSED).blockingGet().getNumber());

		MainActivity main = CallLogAppSupport.historyTab();
		RecyclerView list = main.findViewById(R.id.calllog_list_screen_list);
		// The call button opens a dialog that lists the ways to call; its first entry is a plain
		// call.
		CallLogAppSupport.row(main, 0).findViewById(R.id.calllog_group_item_call).performClick();
		ListView ways = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(main.getString(R.string.tCall), ways.getItemAtPosition(0));
		shadowOf(ways).performItemClick(0);
		AppStartSupport.await("the call back", () -> controllers.phone.getCallCount() == 1);
		assertEquals("100", controllers.phone.getCallListCopy().get(0).getRemoteUser());

		// The first call is still in the list, so the video call back is the second call, at index
		// 1.
		CallLogAppSupport.choose(main, 0, R.string.tVideoCall);
		AppStartSupport.await("the video call back", () -> controllers.phone.getCallCount() == 2);
		assertTrue(controllers.phone.getCallListCopy().get(1).isVideo());

		CallLogAppSupport.press(main, R.id.call_log_menu_delete_missed);
		// The log holds only the one missed entry, so deleting missed calls empties the list.
		AppStartSupport.await("the missed call deleted", () -> list.getAdapter().getItemCount() == 0);

		// a cancelled call whose caller has no tag is logged too
		push.putString("caller", "sip:101@example.com");
		PushMessageDispatcher.INSTANCE.dispatch(push);
		// getLast(CallType.MISSED) gives the newest missed entry, so the poll ends only once the
		// second cancel is logged.
		AppStartSupport.await("the untagged caller logged", () -> "101".equals(BriaGraph.INSTANCE.getCallLogApi().getLast(CallType.MISSED)
				.map(CallLogEntity::getNumber).blockingGet()));
	}
}
