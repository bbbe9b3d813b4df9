package com.lanvino.voip.ui.main.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.view.View;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.contacts.local.FakeContactsProvider;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** An SMS row's "Save as contact", the contacts permission never asked: the editor asks, and after Allow shows the number. */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationSaveAsContactTest {

	@Test
	public void theEditorAsksAndThenShowsTheNumber() throws Exception {
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		ChatTabAppSupport.licensedApp();
		ChatTabAppSupport.smsAccount("Home", "alice");
		// Any type other than 1 makes the helper build a SIP key, so this conversation is listed
		// on the SMS tab.
		ChatTabAppSupport.conversation(3, "5550233@example.com", "Call me back");
		MainActivity main = ChatTabAppSupport.chatTab();
		View shown = main.findViewById(R.id.main_coordinator_container);

		main.findViewById(R.id.conversation_list_tab_sms).performClick();
		// The row is matched by the prefix "5550233", which is how the list shows the number
		// without its domain.
		ChatTabAppSupport.option(shown, "5550233", main.getString(R.string.tSaveAsContact));
		// The first prompt is awaited with nothing before it. The second must be a different
		// request object from the first, so the same prompt is not answered twice.
		allow(main, allow(main, null));
		AppStartSupport.await("the number in the editor", () -> main.findViewById(R.id.contact_edit_p_phones_container) != null
				&& ChatTabAppSupport.texts(main.findViewById(R.id.contact_edit_p_phones_container)).toString().contains("5550233"));
	}

	/** Answers Allow, as the user would, to the permission prompt that follows the one answered before; the prompt. */
	private static ShadowActivity.PermissionsRequest allow(MainActivity main, ShadowActivity.PermissionsRequest before) {
		// Requests are compared by identity, so a new request object is needed to pass, even one
		// asking for the same permission.
		AppStartSupport.await("asked", () -> shadowOf(main).getLastRequestedPermission() != null && shadowOf(main).getLastRequestedPermission() != before);
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		// The grant goes to the shadow application first, so later permission checks in the app
		// see it as granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		// The result is delivered to the activity by hand, with a single granted entry, because
		// under Robolectric the activity gets no callback after a request.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		return asked;
	}
}
