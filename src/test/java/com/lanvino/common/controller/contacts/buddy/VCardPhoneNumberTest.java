/*
 * Checks VCardPhoneNumber's type labels and VCard's phone ordering under Robolectric with a plain
 * Application. A label comes from the context's resources when a context is given and falls back
 * to the constant's own name for a null context.
 */
package com.lanvino.common.controller.contacts.buddy;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // BriaApplication is not in the build yet
public class VCardPhoneNumberTest {

	@Test
	public void typeNameIsTheLabelFromResourcesOrTheConstantWithoutContext() {
		Context context = RuntimeEnvironment.getApplication();
		// Cell is shown with the resource label Mobile, not its constant name.
		assertEquals("Mobile", VCardPhoneNumber.Type.Cell.getName(context));
		assertEquals("Pager", VCardPhoneNumber.Type.PagerVCard.getName(context));
		// Without a context the constant's name is returned unchanged.
		assertEquals("Cell", VCardPhoneNumber.Type.Cell.getName(null));
	}

	@Test
	public void sortPhonesPutsPreferredFirstAndKeepsTheRestInOrder() {
		VCardPhoneNumber a = new VCardPhoneNumber("1", Collections.singleton(VCardPhoneNumber.Type.Home), false);
		VCardPhoneNumber b = new VCardPhoneNumber("2", Collections.singleton(VCardPhoneNumber.Type.Work), true);
		VCardPhoneNumber c = new VCardPhoneNumber("3", Collections.singleton(VCardPhoneNumber.Type.Cell), false);
		// Only b is preferred, so it moves to the front while a and c keep their input order.
		assertEquals(Arrays.asList(b, a, c), VCard.Companion.sortPhones(Arrays.asList(a, b, c)));
	}
}
