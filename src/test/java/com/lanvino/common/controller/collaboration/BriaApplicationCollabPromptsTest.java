package com.lanvino.common.controller.collaboration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.lanvino.common.AppStartSupport;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's prompts for conference links (a JVM of its own, see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationCollabPromptsTest extends CollabAppSupport {

	private static AlertDialog shownDialog() {
		AppStartSupport.await("the prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The link of bob's conference with a PIN: the main screen asks for it and the PIN typed enters.
	 * Another conference's link then asks to leave this one first; yes enters the other.
	 */
	@Test
	public void thePinIsAskedForAndAnotherLinkAsksToSwitch() {
		String pinned = "https://conf.example.com:8990/acme/" + bobsConferenceWithPin("1234").getConferenceCode();
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(pinned))).setup();
		AlertDialog pin = shownDialog();
		((EditText) pin.findViewById(android.R.id.edit)).setText("1234");
		pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitJoined(mCollab);
		assertTrue(mCollab.equalsVccsLink(pinned));

		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup();
		AlertDialog leave = shownDialog();
		assertTrue(mCollab.equalsVccsLink(pinned));
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AppStartSupport.await("the other conference entered", () -> mCollab.equalsVccsLink(LINK));
		awaitJoined(mCollab);
		assertFalse(mCollab.equalsVccsLink(pinned));
	}
}
