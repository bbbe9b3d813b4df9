/*
 * Starts the BroadWorks-branded app against an XSI HTTP server on this machine. The server records
 * each request line in sent, answers /services with an empty Services document and answers /calls
 * with an empty body. Once the first request shows the app has reached the server, the test places
 * a click-to-dial call. It then checks the exact request sent and the one-shot
 * isEnterpriseCallTimePeriod flag.
 */
package com.lanvino.common.controller.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.voip.ui.main.contacts.broadworks.BriaApplicationBroadWorksDirectoryTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An enterprise (click-to-dial) call of the licensed started app (own JVM, see pom), placed
 * through the XSI server on this machine once the account registers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.BroadWorksBrandApp.class)
public class BriaApplicationBroadWorksEnterpriseCallTest {

	private HttpServer mServer;

	/**
	 * Stops the server with no delay after every test, including a failed one, so its port is not
	 * left bound.
	 */
	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	@Test
	public void enterpriseCallIsPlacedThroughTheServer() throws Exception {
		List<String> sent = Collections.synchronizedList(new ArrayList<>());
		mServer = BriaApplicationBroadWorksDirectoryTest.xsiServer(sent, "/services", BriaApplicationBroadWorksDirectoryTest.XSI
				+ "<Services" + BriaApplicationBroadWorksDirectoryTest.NS + "/>", "/calls", "");
		BriaApplicationBroadWorksDirectoryTest.startWithBroadWorks(mServer);
		// The first recorded request shows that the registered account has begun talking to the
		// server.
		AppStartSupport.await("services asked", () -> !sent.isEmpty());
		IBWServiceMgtCtrlActions services = Controllers.get().bwServiceMgt;
		assertFalse(services.isEnterpriseCallTimePeriod());

		services.callEnterpriseNumber("sip:bob@example.com");
		// The call request runs on a thread named CallEnterpriseNumberThread; when no thread of
		// that name is left, the request has been answered.
		AppStartSupport.await("the call request answered", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("CallEnterpriseNumberThread")));
		assertEquals("POST /com.broadsoft.xsi-actions/v2.0/user/alice@example.com/calls/new?address=sip%3Abob%40example.com ",
				sent.get(sent.size() - 1));
		// once, within the period after the server took the call
		assertTrue(services.isEnterpriseCallTimePeriod());
		assertFalse(services.isEnterpriseCallTimePeriod());
	}
}
