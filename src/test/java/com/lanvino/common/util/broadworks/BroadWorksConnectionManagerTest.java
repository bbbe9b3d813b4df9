package com.lanvino.common.util.broadworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The XSI requests against a small HTTP server on this machine that answers each path with a
 * given status and XML, and records what it was sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BroadWorksConnectionManagerTest {

	private static final String USER_PATH = "/com.broadsoft.xsi-actions/v2.0/user/alice@example.com";

	private HttpServer mServer;
	private String mXsiServer;
	private final List<String> mRequests = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 makes the system pick a free port, which is read back below to build the base
		// URL.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.start();
		mXsiServer = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	/** Answers path with the status and body; records "METHOD path auth body" of each request. */
	private void answer(String path, int status, String body) {
		mServer.createContext(USER_PATH + path, exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			// The whole body is read before replying; a GET records an empty body, leaving a
			// trailing space.
			for (int b; (b = in.read()) >= 0; ) {
				sent.write(b);
			}
			// The record is added before the reply is sent, so it is in the list once the
			// manager's call returns; a missing Authorization header shows as "null".
			mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("Authorization") + " " + sent.toString("UTF-8"));
			byte[] reply = body.getBytes(StandardCharsets.UTF_8);
			// -1 tells the server that no body follows; 0 would mean a body of unknown length.
			exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
	}

	@Test
	public void serviceIsReadFromTheServerAndTheChangeSentBack() {
		answer("/services/CallForwardingNoAnswer", 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<CallForwardingNoAnswer xmlns=\"http://schema.broadsoft.com/xsi\"><active>false</active>"
				+ "<forwardToPhoneNumber>2225551212</forwardToPhoneNumber><numberOfRings>3</numberOfRings>"
				+ "</CallForwardingNoAnswer>");

		CallForwardingNoAnswer cfna = BroadWorksConnectionManager.loadCallForwardingNoAnswer("alice", "example.com", "secret", mXsiServer);
		assertFalse(cfna.isActive());
		assertEquals("2225551212", cfna.getForwardToPhoneNumber());
		assertEquals(3, cfna.getNumberOfRings());

		CallForwardingNoAnswer changed = cfna.clone();
		changed.setActive(true);
		changed.setForwardToPhoneNumber("5551234");
		BroadWorksConnectionManager.setCallForwardingNoAnswer(changed, "alice", "example.com", "secret", mXsiServer);

		assertFalse("the clone is changed, not the loaded object", cfna.isActive());
		// Basic base64("alice@example.com:secret")
		String auth = "Basic YWxpY2VAZXhhbXBsZS5jb206c2VjcmV0";
		assertEquals("GET " + USER_PATH + "/services/CallForwardingNoAnswer " + auth + " ", mRequests.get(0));
		String put = mRequests.get(1);
		assertTrue(put, put.startsWith("PUT " + USER_PATH + "/services/CallForwardingNoAnswer " + auth + " <?xml"));
		assertTrue(put, put.contains("<CallForwardingNoAnswer xmlns=\"http://schema.broadsoft.com/xsi\"><active>true</active>"
				+ "<forwardToPhoneNumber>5551234</forwardToPhoneNumber><numberOfRings>3</numberOfRings></CallForwardingNoAnswer>"));
	}

	@Test
	public void refusalCarriesTheServerSummary() {
		answer("/services/DoNotDisturb", 400, "<ErrorInfo xmlns=\"http://schema.broadsoft.com/xsi\">"
				+ "<summary>[Error 4410] Service not assigned</summary><errorCode>4410</errorCode></ErrorInfo>");
		try {
			// The user name already holds a domain, so the request reaches the registered
			// DoNotDisturb path only if ignored.org is not added to it.
			BroadWorksConnectionManager.loadDoNotDisturb("alice@example.com", "ignored.org", "secret", mXsiServer);
			fail();
		} catch (BroadWorksException e) {
			// The exception message is the text of the ErrorInfo summary element, not the status
			// code.
			assertEquals("[Error 4410] Service not assigned", e.getMessage());
		}
	}

	@Test
	public void callLogsAreReadByTypeAndDeletedByServerId() {
		answer("/directories/CallLogs", 200, "<CallLogs xmlns=\"http://schema.broadsoft.com/xsi\">"
				+ "<placed><callLogsEntry><countryCode>1</countryCode><phoneNumber>2001</phoneNumber><name>Bob</name>"
				+ "<time>2019-03-01T09:15:00.000-05:00</time><callLogId>p1</callLogId></callLogsEntry></placed>"
				+ "<received/>"
				+ "<missed><callLogsEntry><phoneNumber>2002</phoneNumber><name>Carol</name>"
				+ "<time>2019-03-01T10:00:00.000Z</time><callLogId>m1</callLogId></callLogsEntry></missed></CallLogs>");

		List<CallLogEntity> logs = BroadWorksConnectionManager.loadCallLogs("alice", "example.com", "secret", mXsiServer);
		// The empty received element adds nothing: one placed entry plus one missed entry, in
		// document order.
		assertEquals(2, logs.size());
		assertEquals(CallType.OUTGOING, logs.get(0).getCallType());
		assertEquals("2001", logs.get(0).getNumber());
		assertEquals("Bob", logs.get(0).getRemoteDisplayName());
		// This is the placed time with its -05:00 offset applied, 14:15 UTC, so the zone is not
		// dropped.
		assertEquals(1551449700000L, logs.get(0).getDate());
		assertEquals(CallType.MISSED, logs.get(1).getCallType());
		assertEquals("m1", logs.get(1).getExternalId());

		// Contexts match by path prefix, so this DELETE reaches the CallLogs handler and is
		// recorded at index 1, after the GET.
		BroadWorksConnectionManager.deleteCallLog("alice", "example.com", "secret", mXsiServer, CallType.MISSED, "m1");
		// MISSED selects the Missed segment, which is followed by the entry's callLogId.
		assertTrue(mRequests.get(1), mRequests.get(1).startsWith("DELETE " + USER_PATH + "/directories/CallLogs/Missed/m1 "));
	}
}
