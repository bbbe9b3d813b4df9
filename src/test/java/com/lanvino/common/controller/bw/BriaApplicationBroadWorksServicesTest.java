/*
 * Serves a service list and four service documents from an XSI server on this machine, starts the
 * BroadWorks-branded app, and waits until IBWServiceMgtCtrlActions holds all four services. It
 * then changes each service in turn and checks the PUT, POST or DELETE request that was sent. Each
 * step first polls a getter until the new value shows, then inspects the recorded request lines,
 * so the steps must run in this order for lastSent to point at that step's request. The sent list
 * is synchronized because the server thread appends to it while the test reads.
 */
package com.lanvino.common.controller.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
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
 * BroadWorks service management of the licensed started app (own JVM, see pom): once the account
 * registers, the services the XSI server on this machine offers are discovered and loaded, and a
 * change is sent back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartSupport.BroadWorksBrandApp.class)
public class BriaApplicationBroadWorksServicesTest {

	/**
	 * The path prefix of every expected request; the assertions match method, prefix and service
	 * path, followed by a space.
	 */
	private static final String USER = "/com.broadsoft.xsi-actions/v2.0/user/alice@example.com";

	private HttpServer mServer;

	/**
	 * Stops the server after each test, also when the test fails.
	 */
	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	@Test
	public void servicesAreLoadedThenChanged() throws Exception {
		List<String> sent = Collections.synchronizedList(new ArrayList<>());
		String xsi = BriaApplicationBroadWorksDirectoryTest.XSI, ns = BriaApplicationBroadWorksDirectoryTest.NS;
		// The arguments after sent are pairs of path and response body. The service list names
		// four services and leaves out Call Forwarding Always.
		mServer = BriaApplicationBroadWorksDirectoryTest.xsiServer(sent,
				"/services", xsi + "<Services" + ns + "><service><name>Do Not Disturb</name></service><service><name>Remote Office</name></service>"
						+ "<service><name>Simultaneous Ring Personal</name></service><service><name>BroadWorks Anywhere</name></service></Services>",
				"/services/DoNotDisturb", xsi + "<DoNotDisturb" + ns + "><active>false</active><ringSplash>false</ringSplash></DoNotDisturb>",
				"/services/RemoteOffice", xsi + "<RemoteOffice" + ns + "><active>false</active><remoteOfficeNumber>5550100</remoteOfficeNumber></RemoteOffice>",
				"/services/SimultaneousRingPersonal", xsi + "<SimultaneousRingPersonal" + ns + "><active>true</active>"
						+ "<incomingCalls>Do not Ring if on a Call</incomingCalls><simRingLocations><simRingLocation><address>5550111</address>"
						+ "<answerConfirmationRequired>true</answerConfirmationRequired></simRingLocation></simRingLocations></SimultaneousRingPersonal>",
				"/services/BroadWorksAnywhere", xsi + "<BroadWorksAnywhere" + ns + "><alertAllLocationsForClickToDialCalls>false</alertAllLocationsForClickToDialCalls>"
						+ "<locations><location><phoneNumber>5550122</phoneNumber><active>true</active></location></locations></BroadWorksAnywhere>");
		BriaApplicationBroadWorksDirectoryTest.startWithBroadWorks(mServer);
		IBWServiceMgtCtrlActions services = Controllers.get().bwServiceMgt;
		// The test proceeds only once all four getters return a loaded object.
		AppStartSupport.await("services loaded", () -> services.getDoNotDisturb() != null && services.getRemoteOffice() != null
				&& services.getSimultaneousRingPersonal() != null && services.getBroadWorksAnywhere() != null);
		// Call Forwarding Always is absent from the service list, so it is reported as
		// unsupported.
		assertFalse(services.isCallForwardingAlwaysSupported());
		// the XSI credentials were pushed into the registered account
		assertEquals("secret", BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount().getStr(EAccountSetting.BwPassword));

		// The getter's object is changed and passed back to setDoNotDisturb, which sends it to the
		// server.
		DoNotDisturb dnd = services.getDoNotDisturb();
		assertFalse(dnd.isActive());
		dnd.setActive(true);
		services.setDoNotDisturb(dnd);
		AppStartSupport.await("turned on", () -> services.getDoNotDisturb().isActive());
		// lastSent is also the assertion message, so a failure shows the request actually sent.
		assertTrue(lastSent(sent), lastSent(sent).startsWith("PUT " + USER + "/services/DoNotDisturb "));
		assertTrue(lastSent(sent), lastSent(sent).contains("<active>true</active>"));

		RemoteOffice office = services.getRemoteOffice();
		// The number comes from the RemoteOffice body served above.
		assertEquals("5550100", office.getRemoteOfficeNumber());
		office.setActive(true);
		office.setRemoteOfficeNumber("5550199");
		services.setRemoteOffice(office);
		AppStartSupport.await("remote office on", () -> services.getRemoteOffice().isActive());
		// The body must carry active before remoteOfficeNumber, in that order, with the new number
		// 5550199.
		assertTrue(lastSent(sent), lastSent(sent).startsWith("PUT " + USER + "/services/RemoteOffice ")
				&& lastSent(sent).contains("<active>true</active><remoteOfficeNumber>5550199</remoteOfficeNumber>"));

		SimultaneousRingPersonal ring = services.getSimultaneousRingPersonal();
		// The incomingCalls text "Do not Ring if on a Call" reads as isDoNotRingIfOnCall being
		// true.
		assertTrue(ring.isDoNotRingIfOnCall());
		assertEquals("5550111", ring.getLocations().get(0).getAddress());
		ring.setActive(false);
		// The location is added to the list of the object from the getter, so the PUT carries both
		// the served address and 5550112.
		ring.getLocations().add(new SimultaneousRingPersonal.Location("5550112", false));
		services.setSimultaneousRingPersonal(ring);
		AppStartSupport.await("sim ring off", () -> !services.getSimultaneousRingPersonal().isActive());
		assertTrue(lastSent(sent), lastSent(sent).startsWith("PUT " + USER + "/services/SimultaneousRingPersonal ")
				&& lastSent(sent).contains("<address>5550112</address>"));

		// The one served location's phone number was parsed from the location element.
		BroadWorksAnywhere anywhere = services.getBroadWorksAnywhere();
		assertEquals("5550122", anywhere.getLocations().get(0).getPhoneNumber());
		anywhere.setAlertAllLocationsForClickToDialCalls(true);
		services.setBroadWorksAnywhere(anywhere);
		AppStartSupport.await("alert all", () -> services.getBroadWorksAnywhere().isAlertAllLocationsForClickToDialCalls());
		assertTrue(lastSent(sent), lastSent(sent).startsWith("PUT " + USER + "/services/BroadWorksAnywhere "));
		// Only the phone number is set on the new location.
		BroadWorksAnywhereLocation location = new BroadWorksAnywhereLocation();
		location.setPhoneNumber("5550133");
		services.createBWBroadWorksAnywhereLocation(location);
		// after the create the service is read again from the server
		AppStartSupport.await("reloaded", () -> !services.getBroadWorksAnywhere().isAlertAllLocationsForClickToDialCalls());
		// The reload's request comes after the POST, so the POST is searched for anywhere in sent
		// rather than taken as the last entry.
		assertTrue(sent.toString(), sent.stream().anyMatch(r -> r.startsWith("POST " + USER + "/services/BroadWorksAnywhere/Location ")
				&& r.contains("<phoneNumber>5550133</phoneNumber>")));
		// The location is deleted by its phone number, which ends the DELETE path.
		services.deleteBWBroadWorksAnywhereLocation("5550122");
		AppStartSupport.await("deleted", () -> sent.stream().anyMatch(r -> r.startsWith("DELETE " + USER + "/services/BroadWorksAnywhere/Location/5550122 ")));
	}

	/**
	 * Reads the latest recorded request; it is called only after an await, when sent holds at
	 * least one entry.
	 */
	private static String lastSent(List<String> sent) {
		return sent.get(sent.size() - 1);
	}
}
