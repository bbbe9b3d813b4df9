package com.lanvino.voip.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** During a connected call in the started, licensed app (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationInCallTest {

	/**
	 * The call screen's keypad (the dialer in DTMF mode) sends 5 and # on the call (each heard as its
	 * tone, the far end gets them); back on the call screen, its audio output list offers a phone's earpiece and speaker, and picking the speaker turns it on.
	 */
	@Test
	public void dtmfDigitsAreSentAndTheAudioOutputIsPicked() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, true);
		BriaApplication app = AppStartSupport.startedApp();
		AppStartSupport.createStartedService(app);
		AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.getProductId(), true);
		Account alice = AppStartSupport.registeredAlice();
		assertTrue(Controllers.get().phone.call("bob", "", "", CallData.ECallType.Generic));
		AppStartSupport.await("connected", () -> Controllers.get().phone.getActiveCall() != null
				&& Controllers.get().phone.getActiveCall().getCallState() == ECallStates.STATE_CONNECTED);

		AppStartSupport.await("the call UI", () -> shadowOf(app).peekNextStartedActivity() != null);
		CallActivity activity = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		activity.findViewById(R.id.call_screen_keypad).performClick();
		activity.findViewById(R.id.dialer_button_5).performClick();
		activity.findViewById(R.id.dialer_button_hash).performClick();
		assertEquals("5#", Controllers.get().phone.getActiveCall().getConversation().getReceivedDtmf()); // as the far end got them
		assertEquals("[" + ToneGenerator.TONE_DTMF_5 + ", " + ToneGenerator.TONE_DTMF_P + "]",
				ShadowToneGenerator.getPlayedTones().stream().map(t -> t.type()).collect(Collectors.toList()).toString());
		activity.onBackPressed(); // back to the call screen

		activity.findViewById(R.id.call_screen_audio_output).performClick();
		ListView list = findList(shadowOf(app).getLatestPopupWindow().getContentView());
		List<String> outputs = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			outputs.add(list.getAdapter().getItem(i).toString());
		}
		assertEquals(Arrays.asList(app.getString(R.string.tAudioEarpiece), app.getString(R.string.tAudioSpeaker)), outputs);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertFalse(audio.isSpeakerphoneOn());
		list.performItemClick(null, 1, 0);
		assertTrue(audio.isSpeakerphoneOn());
	}

	/** The list the popup shows. */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}
}
