/*
 * Checks two pieces of the legacy registration state chart. One is how events derived from
 * BaseAccountStatusEvent compare through the three-argument equals. The other is how the
 * ValidConnection guard decides from a network type. The param helper wraps a network type in an
 * EventWrapperParam and leaves the other fields at zero or empty.
 */
package com.lanvino.common.controller.accounts_old.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.accounts_old.registration.events.BaseAccountStatusEvent;
import com.lanvino.common.controller.accounts_old.registration.events.LoginEvent;
import com.lanvino.common.controller.accounts_old.registration.events.LogoutEvent;
import com.lanvino.common.controller.accounts_old.registration.guard.ValidConnection;
import com.lanvino.common.controller.accounts_old.registration.param.EventWrapperParam;
import com.lanvino.common.network.INetworkObserver.ENetworkType;
import com.lanvino.common.util.statecharts.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules by which the registration state chart matches its events and guards its transitions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RegistrationEventRulesTest {

	@Test
	public void accountEventsMatchOnStatusAloneAndOtherEventsNever() {
		BaseAccountStatusEvent sdkEvent = new BaseAccountStatusEvent(BaseAccountStatusEvent.LOGIN_EVENT_CODE, 7, 403, 2, "Forbidden");
		// The SDK event carries the extra values 7, 403, 2 and "Forbidden", yet it still equals a
		// bare LoginEvent with the same login code.
		assertTrue(new LoginEvent(BaseAccountStatusEvent.LOGIN_EVENT_CODE).equals(sdkEvent, null, null));
		// A login and a logout event never match each other.
		assertFalse(new LoginEvent(BaseAccountStatusEvent.LOGIN_EVENT_CODE).equals(new LogoutEvent(BaseAccountStatusEvent.LOGOUT_EVENT_CODE), null, null));
		// A plain Event or null never matches an account status event.
		assertFalse(sdkEvent.equals(new Event(), null, null));
		assertFalse(sdkEvent.equals(null, null, null));
		// toString is the class's simple name followed by the code, so LoginEvent(201) gives
		// "LoginEvent201".
		assertEquals("LoginEvent201", new LoginEvent(201).toString());
	}

	@Test
	public void validConnectionNeedsWifiOrAllowedCell() {
		// The constructor flag allows cellular data: WIFI passes either way, MOBILE passes only
		// with true, and NONE never passes.
		assertTrue(new ValidConnection(false).check(null, param(ENetworkType.WIFI)));
		assertFalse(new ValidConnection(false).check(null, param(ENetworkType.MOBILE)));
		assertTrue(new ValidConnection(true).check(null, param(ENetworkType.MOBILE)));
		assertFalse(new ValidConnection(true).check(null, param(ENetworkType.NONE)));
	}

	private static EventWrapperParam param(ENetworkType type) {
		return new EventWrapperParam(type, 0, 0, 0, "");
	}
}
