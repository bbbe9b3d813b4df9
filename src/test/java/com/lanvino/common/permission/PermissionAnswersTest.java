/*
 * Checks that the permission checker reflects a shadow grant. It then sends two request results
 * through the handler and reads them from both the general permission stream and the phone-state
 * stream. The first result grants three permissions under code 7, and the second denies contacts
 * under code 8.
 */
package com.lanvino.common.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.lanvino.common.controller.contacts.buddy.PermissionGrantedPredicate;
import com.lanvino.common.controller.contacts.buddy.ReadContactsPermission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

import java.util.List;

import io.reactivex.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PermissionAnswersTest {

	/** The checker sees a grant; a request's answers reach the buddy controller's filters and the SIP stack's gate. */
	@Test
	public void grantsReachCheckerFiltersAndPhoneStateGate() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Before the grant it reports false and after the shadow grant true, so it reads the app's
		// current state on each call.
		PermissionChecker checker = new PermissionChecker(app);
		assertFalse(checker.isPermissionGranted(Manifest.permission.READ_PHONE_STATE));
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertTrue(checker.isPermissionGranted(Manifest.permission.READ_PHONE_STATE));

		// Keeps only contacts answers and, of those, only granted ones, as the buddy controller's
		// filters do.
		TestObserver<PermissionsObservable.Permission> contactsGranted = PermissionsObservable.INSTANCE.getObservable()
				.filter(ReadContactsPermission.INSTANCE).filter(PermissionGrantedPredicate.INSTANCE).test();
		TestObserver<Boolean> phoneState = PhoneStatePermissionObservable.INSTANCE.getObservable().test();

		// One answer per permission; the expected list shows that only the contacts grant of this
		// request passes both filters.
		PermissionHandler.onRequestPermissionsResult(7,
				new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA},
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// A later contacts denial under code 8, which the granted filter must keep out.
		PermissionHandler.onRequestPermissionsResult(8, new String[]{Manifest.permission.READ_CONTACTS},
				new int[]{PackageManager.PERMISSION_DENIED});

		assertEquals(List.of(new PermissionsObservable.Permission(7, Manifest.permission.READ_CONTACTS, true)),
				contactsGranted.values());
		// Only checks that a true arrived, not the full sequence the phone-state stream emitted.
		assertTrue(phoneState.values().contains(true));
	}
}
