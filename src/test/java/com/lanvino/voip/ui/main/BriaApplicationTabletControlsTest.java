/*
 * Runs the started, licensed app in a tablet-width configuration and drives the main screen's
 * header in one ordered test: first the account picker, then the presence status dialog, then the
 * call controls. The account helper at the end creates, enables and waits for each account, so all
 * three are registered before the main screen is built. Most steps finish asynchronously, so each
 * result is polled with AppStartSupport.await instead of being checked at once. The order matters:
 * the call controls stay disabled until the dial button places a call, and the audio checks rely
 * on the telephony feature declared before the app starts.
 */
package com.lanvino.voip.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.outside.store.AppStore;
import com.lanvino.voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The tablet header's controls in the started, licensed app on a tablet (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class BriaApplicationTabletControlsTest {

	/**
	 * The account header picks the primary one of two SIP accounts; the presence icon changes the
	 * status over an XMPP account; during a call, mute mutes the microphone and the audio output
	 * button switches a phone's earpiece to the speaker.
	 */
	@Test
	public void theHeaderChoosesTheAccountAndPresenceAndControlsTheCall() throws Exception {
		// Declared before the app starts so the device counts as a phone; the earpiece-to-speaker
		// check at the end depends on it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, true);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		AppStore.get().setPurchasedForTest(EBillingItem.IMPSFeature.getProductId(), true);
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		Account home = account(EAccountType.Sip, "Home", "alice");
		Account work = account(EAccountType.Sip, "Work", "bob");
		Account chat = account(EAccountType.Xmpp, "Chat", "alice");
		// Home is made primary first, so picking Work in the dialog is a real change that the
		// assertion below can see.
		Controllers.get().accounts.setPrimaryAccount(home);
		// The presence dialog is only used once the presence controller reports Available.
		AppStartSupport.await("chat available", () -> Controllers.get().presence.getPresence().getStatus() == EPresenceStatus.Available);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.findViewById(R.id.main_coordinator_account).performClick();
		RecyclerView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.account_select_list);
		// Only the two SIP accounts are listed; the XMPP account is not counted, so the wait is
		// for exactly 2.
		AppStartSupport.await("the account list", () -> accounts.getAdapter().getItemCount() == 2);
		// A RecyclerView in a dialog gets no child rows until it is measured and laid out, so it
		// is given an explicit 480 by 800 size before the rows are searched.
		accounts.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		accounts.layout(0, 0, 480, 800);
		// Clicks the row named Work; if no row matched, nothing is clicked and the primary-account
		// check below fails.
		for (int i = 0; i < accounts.getChildCount(); i++) {
			View row = accounts.getChildAt(i);
			if ("Work".equals(((TextView) row.findViewById(R.id.account_select_list_item_name)).getText().toString())) {
				row.performClick();
			}
		}
		assertEquals(work.getId(), Controllers.get().accounts.getPrimaryAccount().getId());
		TextView header = main.findViewById(R.id.main_coordinator_account);
		// startsWith is used because the header may show more than the account name.
		AppStartSupport.await("the header names it", () -> header.getText().toString().startsWith("Work"));

		ImageButton presence = main.findViewById(R.id.main_coordinator_presence);
		presence.performClick();
		Dialog statusDialog = ShadowDialog.getLatestDialog();
		ListView statuses = statusDialog.findViewById(R.id.im_status_change_list);
		// The position of Busy is not assumed: the adapter is scanned for Busy's display string in
		// this activity's locale.
		int busy = 0;
		while (!EPresenceStatus.Busy.getString(main).equals(statuses.getAdapter().getItem(busy))) busy++;
		shadowOf(statuses).performItemClick(busy);
		// The icon is identified by the drawable resource it was created from.
		AppStartSupport.await("the icon shows busy", () -> shadowOf(presence.getDrawable()).getCreatedFromResId() == R.drawable.ic_presence_busy);

		Button mute = main.findViewById(R.id.main_coordinator_mute);
		ImageButton output = main.findViewById(R.id.main_coordinator_audio_output);
		// With no call in progress, mute is disabled.
		assertFalse(mute.isEnabled());
		((TextView) main.findViewById(R.id.dialer_edit)).setText("carol");
		main.findViewById(R.id.dialer_button_dial).performClick();
		// Dialing "carol" starts a call on the primary account, Work, after which both controls
		// must become enabled.
		AppStartSupport.await("the call's controls", () -> mute.isEnabled() && output.isEnabled());
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		mute.performClick();
		AppStartSupport.await("muted", () -> audio.isMicrophoneMute() && app.getString(R.string.tUnmute).equals(mute.getText().toString()));
		// The assertion right after the click, without await, expects the speaker to switch at
		// once.
		assertFalse(audio.isSpeakerphoneOn());
		output.performClick();
		assertTrue(audio.isSpeakerphoneOn());
	}

	/**
	 * Creates an account of the given type from a Generic template with the given name and user,
	 * fixed domain and password, enables it, and blocks until it is Registered; for example,
	 * account(EAccountType.Sip, "Work", "bob") returns bob's registered Work account.
	 */
	private static Account account(EAccountType type, String name, String user) {
		AccountTemplate template = new AccountTemplate("test", type, EAccTemplateType.Generic);
		template.set(EAccountSetting.AccountName, name);
		template.set(EAccountSetting.UserName, user);
		template.set(EAccountSetting.Domain, "example.com");
		template.set(EAccountSetting.Password, "secret");
		Account account = Controllers.get().accounts.createAccount(template).account;
		// Without enabling, the account would not register and the wait below would time out.
		Controllers.get().accounts.enableAccount(account);
		AppStartSupport.await(name + " registered", () -> account.getState() == ERegistrationState.Registered);
		return account;
	}
}
