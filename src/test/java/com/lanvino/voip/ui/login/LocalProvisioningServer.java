/*
 * Serves one /login context from a JDK HttpServer bound to the loopback address on a free port,
 * started in the constructor. Tests pass url() to the provisioning settings or login, and hold the
 * server in try-with-resources so that close() stops it.
 */
package com.lanvino.voip.ui.login;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A provisioning server on the loopback address: takes alice/secret and answers with one SIP account "Work". */
public final class LocalProvisioningServer implements AutoCloseable {

	/**
	 * The $loginusername$ placeholder is sent as is; this server substitutes nothing.
	 */
	private static final String ANSWER = "<provisioning><account_list><account protocol=\"sip\">"
			+ "<data name=\"AccountName\" value=\"Work\"/><data name=\"UserName\" value=\"$loginusername$\"/>"
			+ "<data name=\"Domain\" value=\"sip.example\"/></account></account_list></provisioning>";

	private final HttpServer mServer;

	public LocalProvisioningServer() throws IOException {
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/login", exchange -> {
			ByteArrayOutputStream form = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] buffer = new byte[1024];
				// The loop reads the whole request body into form, stopping when read returns -1
				// at end of stream.
				for (int n; (n = in.read(buffer)) > 0; )
					form.write(buffer, 0, n);
			}
			// Only this exact body is accepted: "password=secret&username=alice" has the same
			// fields in the other order and gets 401.
			boolean ok = form.toString("UTF-8").equals("username=alice&password=secret");
			byte[] body = ANSWER.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer that no body follows, so a refusal is a bare 401.
			exchange.sendResponseHeaders(ok ? 200 : 401, ok ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (ok)
					out.write(body);
			}
		});
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/login";
	}

	@Override
	public void close() {
		mServer.stop(0);
	}
}
