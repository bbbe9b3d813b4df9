package com.lanvino.common.util.broadworks;

import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.Enterprise;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.Service;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The user's side of the BroadWorks XSI-Actions interface: XML over HTTP(S) to the XSI server,
 * authenticated with the BroadWorks user's name and password (Basic). Every call blocks until the
 * server answers and throws {@link BroadWorksException} when it cannot be reached or refuses.
 * The XSI server is given as "host[:port]" (HTTPS then) or as a URL.
 */
public final class BroadWorksConnectionManager {

	private static final String TAG = "BroadWorksConnectionManager";
	/**
	 * Fixed prefix between the server and the user id; each service, call and directory path is
	 * appended after the id.
	 */
	private static final String ACTIONS_USER_PATH = "/com.broadsoft.xsi-actions/v2.0/user/";
	/**
	 * Applied separately to connecting and to reading, so each of the two may wait up to 30
	 * seconds before the call fails.
	 */
	private static final int TIMEOUT_MS = 30000;

	/**
	 * Holds only static methods and is never instantiated.
	 */
	private BroadWorksConnectionManager() {
	}

	// ==========================================================================
	// SERVICES
	// ==========================================================================

	/** The services assigned to the user. */
	public static List<Service> loadAvailableServices(String user, String domain, String password, String xsiServer) {
		// A GET never returns null from request, since an empty GET reply throws, so the search
		// always has a root; elements finds "service" at any depth.
		List<Service> services = new ArrayList<>();
		Element reply = request("GET", url(xsiServer, user, domain, "/services"), user, domain, password, null);
		for (Element service : XsiXml.elements(reply, "service")) {
			services.add(new Service(service));
		}
		return services;
	}

	public static BroadWorksAnywhere loadBroadWorksAnywhere(String user, String domain, String password, String xsiServer) {
		// load GETs /services/BroadWorksAnywhere, and the constructor reads the alert flag and
		// every location element of the reply.
		return new BroadWorksAnywhere(load("BroadWorksAnywhere", user, domain, password, xsiServer));
	}

	public static void setBroadWorksAnywhere(BroadWorksAnywhere value, String user, String domain, String password, String xsiServer) {
		// The PUT carries only the alert flag that toXml writes; locations change only through the
		// create and delete calls below.
		save("BroadWorksAnywhere", value.toXml(), user, domain, password, xsiServer);
	}

	public static void createBroadWorksAnywhereLocation(BroadWorksAnywhereLocation location, String user, String domain,
			String password, String xsiServer) {
		// POSTs the location's whole document to the Location collection;
		// deleteBroadWorksAnywhereLocation later names it by its phone number.
		request("POST", url(xsiServer, user, domain, "/services/BroadWorksAnywhere/Location"), user, domain, password,
				location.toXml());
	}

	/** Deletes the location named by index, its phone number. */
	public static void deleteBroadWorksAnywhereLocation(String user, String domain, String password, String xsiServer,
			String index) {
		// The number is encoded as one path segment, so "+1 555" travels as "%2B1%20555".
		request("DELETE", url(xsiServer, user, domain, "/services/BroadWorksAnywhere/Location/" + encode(index)), user,
				domain, password, null);
	}

	/**
	 * Each load and set pair below differs only in the service name, which is both the path
	 * segment and, in the shown objects, the root element their toXml writes.
	 */
	public static CallForwardingAlways loadCallForwardingAlways(String user, String domain, String password, String xsiServer) {
		return new CallForwardingAlways(load("CallForwardingAlways", user, domain, password, xsiServer));
	}

	public static void setCallForwardingAlways(CallForwardingAlways value, String user, String domain, String password,
			String xsiServer) {
		save("CallForwardingAlways", value.toXml(), user, domain, password, xsiServer);
	}

	public static CallForwardingBusy loadCallForwardingBusy(String user, String domain, String password, String xsiServer) {
		return new CallForwardingBusy(load("CallForwardingBusy", user, domain, password, xsiServer));
	}

	public static void setCallForwardingBusy(CallForwardingBusy value, String user, String domain, String password,
			String xsiServer) {
		save("CallForwardingBusy", value.toXml(), user, domain, password, xsiServer);
	}

	public static CallForwardingNoAnswer loadCallForwardingNoAnswer(String user, String domain, String password,
			String xsiServer) {
		return new CallForwardingNoAnswer(load("CallForwardingNoAnswer", user, domain, password, xsiServer));
	}

	public static void setCallForwardingNoAnswer(CallForwardingNoAnswer value, String user, String domain, String password,
			String xsiServer) {
		save("CallForwardingNoAnswer", value.toXml(), user, domain, password, xsiServer);
	}

	public static DoNotDisturb loadDoNotDisturb(String user, String domain, String password, String xsiServer) {
		return new DoNotDisturb(load("DoNotDisturb", user, domain, password, xsiServer));
	}

	public static void setDoNotDisturb(DoNotDisturb value, String user, String domain, String password, String xsiServer) {
		save("DoNotDisturb", value.toXml(), user, domain, password, xsiServer);
	}

	public static RemoteOffice loadRemoteOffice(String user, String domain, String password, String xsiServer) {
		return new RemoteOffice(load("RemoteOffice", user, domain, password, xsiServer));
	}

	public static void setRemoteOffice(RemoteOffice value, String user, String domain, String password, String xsiServer) {
		save("RemoteOffice", value.toXml(), user, domain, password, xsiServer);
	}

	public static SimultaneousRingPersonal loadSimultaneousRingPersonal(String user, String domain, String password,
			String xsiServer) {
		return new SimultaneousRingPersonal(load("SimultaneousRingPersonal", user, domain, password, xsiServer));
	}

	public static void setSimultaneousRingPersonal(SimultaneousRingPersonal value, String user, String domain,
			String password, String xsiServer) {
		save("SimultaneousRingPersonal", value.toXml(), user, domain, password, xsiServer);
	}

	// ==========================================================================
	// CALLS AND DIRECTORIES
	// ==========================================================================

	/** Click-to-dial: the server calls the user's phone, then the address (a number or SIP URI). */
	public static void callEnterpriseNumber(String url, String user, String domain, String password, String xsiServer) {
		// The address is encoded into the query, so "sip:100@host" travels as "sip%3A100%40host";
		// any reply body is dropped.
		request("POST", url(xsiServer, user, domain, "/calls/new?address=" + encode(url)), user, domain, password, null);
	}

	/** The page of at most count enterprise directory entries from start (counted from 1). */
	public static Enterprise loadEnterprise(String user, String domain, String password, String xsiServer, int start,
			int count) {
		// start and count are ints and go into the query unencoded; the whole reply root goes to
		// Enterprise, which reads the entries.
		return new Enterprise(request("GET", url(xsiServer, user, domain, "/directories/Enterprise?start=" + start
				+ "&results=" + count), user, domain, password, null));
	}

	/**
	 * The user's basic call logs: placed, received and missed calls, as entries of the BroadWorks
	 * account whose externalId is the server's call log id.
	 */
	public static List<CallLogEntity> loadCallLogs(String user, String domain, String password, String xsiServer) {
		Element reply = request("GET", url(xsiServer, user, domain, "/directories/CallLogs"), user, domain, password, null);
		List<CallLogEntity> entries = new ArrayList<>();
		// Lists are read in this order, so the result holds all placed entries, then received,
		// then missed, each in the server's order.
		for (CallType type : new CallType[]{CallType.OUTGOING, CallType.INCOMING, CallType.MISSED}) {
			// The list's element name is its path name lowercased, so Placed is read from
			// "placed"; a list missing from the reply adds nothing.
			for (Element list : XsiXml.elements(reply, callLogList(type).toLowerCase(Locale.US))) {
				for (Element entry : XsiXml.elements(list, "callLogsEntry")) {
					// A missing or unreadable time becomes 0 through time, and a missing number,
					// name or id becomes "" through XsiXml.text.
					entries.add(new CallLogEntity(0, XsiXml.text(entry, "phoneNumber"), type, time(XsiXml.text(entry, "time")),
							0, "", -1, user, domain, "", XsiXml.text(entry, "name"), "", "", false,
							XsiXml.text(entry, "callLogId"), false));
				}
			}
		}
		return entries;
	}

	/** Deletes one entry of the server's list of that call type; types the server has no list of are left. */
	public static void deleteCallLog(String user, String domain, String password, String xsiServer, CallType type,
			String callLogId) {
		// Only OUTGOING, INCOMING and MISSED map to a list; any other type sends no request and
		// returns quietly.
		if (callLogList(type) != null) {
			// The list name is fixed text and needs no encoding, while the id is encoded as a path
			// segment.
			request("DELETE", url(xsiServer, user, domain, "/directories/CallLogs/" + callLogList(type) + "/"
					+ encode(callLogId)), user, domain, password, null);
		}
	}

	/** Empties the server's list of that call type; types the server has no list of are left. */
	public static void deleteCallLogs(String user, String domain, String password, String xsiServer, CallType type) {
		if (callLogList(type) != null) {
			// Without an id, the DELETE targets the whole list.
			request("DELETE", url(xsiServer, user, domain, "/directories/CallLogs/" + callLogList(type)), user, domain,
					password, null);
		}
	}

	// ==========================================================================
	// HTTP
	// ==========================================================================

	private static String callLogList(CallType type) {
		// Gives the XSI path segment of each list; loadCallLogs uses the same words lowercased as
		// the reply's element names.
		switch (type) {
			case OUTGOING:
				return "Placed";
			case INCOMING:
				return "Received";
			case MISSED:
				return "Missed";
			default:
				return null;
		}
	}

	/** An XSI time ("2019-03-01T09:15:00.000-05:00") in ms since 1970, or 0 when unreadable. */
	private static long time(String text) {
		// Tried first with and then without milliseconds; XXX reads an offset such as -05:00 or Z.
		// A new SimpleDateFormat is made per pattern because the class is not thread-safe.
		for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
			try {
				// "2019-03-01T09:15:00-05:00" fails the first pattern at the missing '.' and
				// matches the second; "" fails both and ends in 0.
				return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
			} catch (ParseException e) {
				// next pattern
			}
		}
		Log.w(TAG, "unreadable call log time " + text);
		return 0;
	}

	private static Element load(String service, String user, String domain, String password, String xsiServer) {
		// Shared by every loadX method: GET of the service's resource, whose reply root the object
		// constructor reads.
		return request("GET", url(xsiServer, user, domain, "/services/" + service), user, domain, password, null);
	}

	private static void save(String service, String xml, String user, String domain, String password, String xsiServer) {
		// Shared by every setX method: a PUT of the object's XML, whose reply, if any, is not
		// read.
		request("PUT", url(xsiServer, user, domain, "/services/" + service), user, domain, password, xml);
	}

	/** The XSI user id: the user name, with "@domain" added when it has none. */
	private static String userId(String user, String domain) {
		// For example, user "100" in domain "pbx" gives "100@pbx"; a user that already holds "@"
		// is used as is, and the domain is ignored.
		return user.contains("@") ? user : user + "@" + domain;
	}

	private static String url(String xsiServer, String user, String domain, String path) {
		// Blanks are trimmed first, so the scheme test and the slash stripping see the bare value.
		String server = xsiServer.trim();
		// A server given without a scheme is taken as HTTPS; one given as a URL keeps its own
		// scheme, port and path.
		if (!server.contains("://")) {
			server = "https://" + server;
		}
		// Every trailing slash is removed, so "host/" and "host//" both join ACTIONS_USER_PATH
		// with a single slash.
		while (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		// The user id is encoded and then "%40" is turned back into "@", so "100@pbx" stays
		// readable in the path while other reserved characters stay escaped.
		return server + ACTIONS_USER_PATH + encode(userId(user, domain)).replace("%40", "@") + path;
	}

	private static String encode(String text) {
		try {
			// URLEncoder writes form data and turns a space into "+", which a path segment keeps
			// as a literal plus, so "a b" is rewritten to "a%20b".
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this branch cannot be reached.
			throw new AssertionError(e);
		}
	}

	/**
	 * Sends the request (with the XML body, if any) and returns the root of the XML reply, or null
	 * for a reply without a body. A refusal throws with the server's error summary.
	 */
	private static Element request(String method, String url, String user, String domain, String password, String body) {
		// Only the method and URL are logged; the credentials travel in a header.
		Log.d(TAG, method + " " + url);
		CpcHttpConnection connection = null;
		try {
			connection = Factories.getHttpClientFactory().newHttpConnection(new URL(url));
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod(method);
			// Uses the same user id as the URL path, so user "100" in domain "pbx" authenticates
			// as "100@pbx:<password>" before Base64.
			String credentials = userId(user, domain) + ":" + password;
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes(credentials.getBytes(StandardCharsets.UTF_8)));
			// Only the set and create calls pass a body; GET, DELETE and click-to-dial send none
			// and open no output stream.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
				HttpBasicUtility.writeToOutputStream(connection.getOutputStream(), body);
			}
			// getResponseCode sends the request and waits for the status, bounded by the read
			// timeout.
			int code = connection.getResponseCode();
			// Redirects count as failures along with errors; only codes below 300 go on to read a
			// body.
			if (code >= 300) {
				throw new BroadWorksException(errorMessage(connection, code));
			}
			try (InputStream in = connection.getInputStream()) {
				byte[] reply = readAll(in);
				// Every GET caller reads the returned root, so an empty GET reply is an error,
				// while PUT, POST and DELETE may answer without a body.
				if (reply.length == 0 && method.equals("GET")) {
					throw new BroadWorksException("Empty reply from the BroadWorks server");
				}
				// The body is read into bytes first, so the empty case can be told apart before
				// the XML parser sees it.
				return reply.length == 0 ? null : XsiXml.parse(new ByteArrayInputStream(reply));
			}
		} catch (IOException e) {
			// Every IOException, including one from errorMessage, becomes a BroadWorksException;
			// one thrown by parsing is unchecked and passes through unchanged.
			throw new BroadWorksException("Cannot reach the BroadWorks server: " + e.getMessage(), e);
		} finally {
			if (connection != null) {
				// Runs on success and failure alike, so no connection is left open.
				connection.disconnect();
			}
		}
	}

	/** The summary of the server's ErrorInfo answer, else the HTTP status. */
	private static String errorMessage(CpcHttpConnection connection, int code) throws IOException {
		// The fallback text, for example "HTTP 401 Unauthorized".
		String status = "HTTP " + code + " " + connection.getResponseMessage();
		InputStream error = connection.getErrorStream();
		// With no error body, only the status is left.
		if (error == null) {
			return status;
		}
		try (InputStream in = error) {
			// Takes the first "summary" element at any depth; a body that is not XML makes parse
			// throw, which is caught below.
			String summary = XsiXml.text(XsiXml.parse(in), "summary");
			// An error answer without a summary also falls back to the status.
			return summary.isEmpty() ? status : summary;
		} catch (BroadWorksException e) {
			return status;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop; the 4096-byte buffer
		// copies the body in chunks.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
