/*
 * Checks that voice input from the conversation menu appends recognised speech to the text already
 * typed. A fake recogniser activity is registered with the shadow package manager before the main
 * activity is built. The test types "Yes,", presses the toolbar's voice item and catches the
 * recognition intent started for a result. It then hands back one result string and waits until
 * the field reads "Yes, see you at noon".
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ChatTabAppSupport.press;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.lanvino.common.AppStartSupport;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** With a speech recogniser on the device, the menu's voice input puts the words spoken after what is typed. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationConversationVoiceInputTest {

	@Test
	public void wordsSpokenAreTyped() throws Exception {
		ChatTabAppSupport.licensedApp();
		ChatTabAppSupport.xmppAccount("alice");
		ChatTabAppSupport.conversation(1, "bob@example.com", "Lunch at noon?");
		// The package and class names only need to exist. The menu item depends on some activity
		// answering the speech intent, not on which one it is.
		ResolveInfo recogniser = new ResolveInfo();
		recogniser.activityInfo = new ActivityInfo();
		recogniser.activityInfo.packageName = "org.example.speech";
		recogniser.activityInfo.name = "Recogniser";
		// This must come before the activity and its menu are built, so that the menu can see a
		// recogniser when it decides whether to show voice input.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
		MainActivity main = ChatTabAppSupport.chatTab();

		ChatTabAppSupport.opened(main, "bob");
		EditText field = main.findViewById(R.id.conv_screen_input);
		field.setText("Yes,");
		Toolbar toolbar = main.findViewById(R.id.screen_toolbar);
		// The menu is refreshed asynchronously after the conversation opens, so the test waits for
		// the item before pressing it.
		AppStartSupport.await("voice input offered", () -> toolbar.getMenu().findItem(R.id.conv_mi_voice_input).isVisible());
		press(main.findViewById(R.id.main_coordinator_container), R.id.conv_mi_voice_input);
		IntentForResult listening = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listening.intent.getAction());
		// The result goes back through the activity's result path with RESULT_OK and a one-element
		// EXTRA_RESULTS list, just as a real recogniser would return it.
		shadowOf(main).receiveResult(listening.intent, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("see you at noon"))));
		// The expected text shows that the spoken words are joined to the typed "Yes," with a
		// single space.
		AppStartSupport.await("the words typed", () -> "Yes, see you at noon".equals(field.getText().toString()));
	}
}
