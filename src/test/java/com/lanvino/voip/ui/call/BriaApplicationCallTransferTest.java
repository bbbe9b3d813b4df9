package com.lanvino.voip.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sending a connected call on from the call screen, in the started, licensed app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCallTransferTest {

	/** Transfer on the call screen asks for a number; carol's goes out as the call's REFER target, and the call ends. */
	@Test
	public void theCallIsTransferredToTheTypedNumber() throws Exception {
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		// Marks the annual subscription as bought; without a licence phone.call returns false and
		// no call goes out.
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Account alice = AppStartSupport.registeredAlice();
		assertTrue(Controllers.get().phone.call("bob", "", "", CallData.ECallType.Generic));
		// peek leaves the intent queued for getNextStartedActivity on the next line.
		AppStartSupport.await("the call UI", () -> shadowOf(app).peekNextStartedActivity() != null);
		CallActivity activity = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		CallData call = Controllers.get().phone.getActiveCall();
		AppStartSupport.await("connected", () -> call.getCallState() == ECallStates.STATE_CONNECTED
				&& activity.findViewById(R.id.call_screen_transfer).isEnabled());

		activity.findViewById(R.id.call_screen_transfer).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's layout is searched depth first for its first EditText.
		findEdit(dialog.getWindow().getDecorView()).setText("carol");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The count reaching zero is what marks the transfer as done.
		AppStartSupport.await("transferred", () -> Controllers.get().phone.getCallCount() == 0);
		assertEquals("sip:carol@example.com", call.getForwardTo());
	}

	/** The number box the dialog holds. */
	private static EditText findEdit(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		// The instanceof check sits in the loop condition, so a leaf view runs no rounds and
		// yields null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText edit = findEdit(((ViewGroup) view).getChildAt(i));
			if (edit != null) {
				return edit;
			}
		}
		return null;
	}
}
