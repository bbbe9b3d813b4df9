package com.lanvino.common.controller.bw;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.voip.ui.main.contacts.broadworks.BriaApplicationBroadWorksDirectoryTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * BroadWorks service management of the licensed started app (own JVM, see pom): once the account
 * registers, the services the XSI server on this machine offers are discovered and loaded, and a
 * change is sent back.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationBroadWorksServicesTest {

	private HttpServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	@Test
	public void doNotDisturbIsLoadedThenTurnedOn() throws Exception {
		List<String> sent = Collections.synchronizedList(new ArrayList<>());
		String xsi = BriaApplicationBroadWorksDirectoryTest.XSI, ns = BriaApplicationBroadWorksDirectoryTest.NS;
		mServer = BriaApplicationBroadWorksDirectoryTest.xsiServer(sent,
				"/services", xsi + "<Services" + ns + "><service><name>Do Not Disturb</name></service></Services>",
				"/services/DoNotDisturb", xsi + "<DoNotDisturb" + ns + "><active>false</active><ringSplash>false</ringSplash></DoNotDisturb>");
		BriaApplicationBroadWorksDirectoryTest.startWithBroadWorks(mServer);
		IBWServiceMgtCtrlActions services = Controllers.get().bwServiceMgt;
		AppStartSupport.await("Do Not Disturb loaded", () -> services.getDoNotDisturb() != null);
		assertTrue(services.isDoNotDisturbSupported());
		assertFalse(services.isCallForwardingAlwaysSupported());

		DoNotDisturb dnd = services.getDoNotDisturb();
		assertFalse(dnd.isActive());
		dnd.setActive(true);
		services.setDoNotDisturb(dnd);
		AppStartSupport.await("turned on", () -> services.getDoNotDisturb().isActive());
		String put = sent.get(sent.size() - 1);
		assertTrue(put, put.startsWith("PUT /com.broadsoft.xsi-actions/v2.0/user/alice@example.com/services/DoNotDisturb "));
		assertTrue(put, put.contains("<active>true</active>"));
	}
}
