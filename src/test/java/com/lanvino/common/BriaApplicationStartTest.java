package com.lanvino.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The application from the manifest (BriaApplication); runs in a JVM of its own (see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationStartTest {

	/** The app is initialized at once; once READ_PHONE_STATE is granted the SIP stack and the rest come up. */
	@Test
	public void startBringsUpControllersSipStackAndNoncriticalComponents() {
		BriaApplication app = AppStartSupport.startedApp();

		assertTrue(app.isBriaAppInitComplete());
		assertEquals(3, ComponentLifecycle.INSTANCE.getLastState(AppStartSupport.C_APP));
		assertEquals(3, ComponentLifecycle.INSTANCE.getLastState(AppStartSupport.C_CONTROLLER));
		assertNotNull(SipStackManagerInstanceObservable.getObservable().blockingFirst().getSipPhone());
	}
}
