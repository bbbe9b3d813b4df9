/*
 * Exercises the chat tab's presence icon in two states of the same started app. With IM and
 * presence bought but no account, a click only shows the "cannot be changed" toast and no dialog.
 * After an XMPP account for alice is created and registered, the same click opens the status
 * dialog instead. There the test picks Busy, types a note and saves. It then checks the live
 * presence, the presence stored in settings, that the dialog has closed and the icon's busy
 * drawable.
 */
package com.lanvino.voip.ui.main.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Changing my IM status from the chat tab's presence icon over the started app (a JVM of its own,
 * see pom): with no active IM account the icon only tells that the status cannot change; with a
 * registered XMPP account it opens the status dialog, where a status is picked and a note saved.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationImStatusChangeTest {

	@Test
	public void thePresenceIconChangesMyStatusOnlyWithAnImAccount() throws Exception {
		// Both items are marked bought before the app starts, so the start already sees the IM &
		// presence licence.
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_chat).performClick();
		ImageView icon = main.findViewById(R.id.conversation_list_presence_icon);

		// No account exists yet, so this click must take the refusal path: a toast and no dialog
		// at all.
		icon.performClick();
		assertEquals(app.getString(R.string.tPresenceCannotBeChanged), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// Clearing the toast here means the null check after the second click only sees toasts
		// raised from this point on.
		ShadowToast.reset();
		AccountTemplate template = new AccountTemplate("test", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		// Unlike the support helper, this does not call enableAccount. It relies on the created
		// account registering by itself, which the following wait proves.
		Account alice = Controllers.get().accounts.createAccount(template).account;
		AppStartSupport.await("alice registered", () -> alice.getState() == ERegistrationState.Registered);
		// The icon only opens the dialog once presence has moved to Available, so clicking before
		// this could still show the toast.
		AppStartSupport.await("alice available", () -> Controllers.get().presence.getPresence().getStatus() == EPresenceStatus.Available);
		icon.performClick();
		assertNull(ShadowToast.getLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView statuses = dialog.findViewById(R.id.im_status_change_list);
		// The Busy row is found by matching its localised label against the adapter items, so the
		// test does not depend on the order of statuses in the list.
		int busy = 0;
		while (!EPresenceStatus.Busy.getString(main).equals(statuses.getAdapter().getItem(busy))) busy++;
		// Picking the row changes presence straight away, before Save, which the wait on Busy
		// below checks.
		shadowOf(statuses).performItemClick(busy);
		AppStartSupport.await("alice busy", () -> Controllers.get().presence.getPresence().getStatus() == EPresenceStatus.Busy);
		((EditText) dialog.findViewById(R.id.im_status_change_note)).setText("in a meeting");
		// Saving stores the note and closes the dialog, and the four checks after it cover each of
		// these effects.
		dialog.findViewById(R.id.im_status_change_save).performClick();

		OwnPresence presence = Controllers.get().presence.getPresence();
		assertEquals(EPresenceStatus.Busy, presence.getStatus());
		assertEquals("in a meeting", presence.getRealPresenceNote());
		// The note must appear in the presence kept in settings as well as in the live presence,
		// so both are read.
		assertEquals("in a meeting", Controllers.get().presence.getPresenceFromSettings().getValue().getRealPresenceNote());
		assertFalse(dialog.isShowing());
		// The icon redraws asynchronously, so the test polls until its drawable was created from
		// the busy resource.
		AppStartSupport.await("the icon shows busy", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_presence_busy);
	}
}
