/*
 * Runs Http.doRequest against a loopback HttpServer. The handler records the method, the
 * X-Online-Host header and the body in one string, so a single comparison checks what was sent. A
 * second request then goes to a port with nothing listening, to check the failure code.
 */
package com.tencent.base.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class HttpTest {

	/**
	 * A POST carries the body and the X-Online-Host header; a 2xx is success; a closed port
	 * gives -1.
	 */
	@Test
	public void postsBodyAndReportsStatus() throws Exception {
		final StringBuilder got = new StringBuilder();
		// Port 0 lets the system pick a free port; getAddress reads it back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
				got.append(ex.getRequestMethod()).append(' ').append(ex.getRequestHeaders().getFirst("X-Online-Host"))
						.append(' ').append(body);
				// Length -1 means no response body, so only the 204 status comes back.
				ex.sendResponseHeaders(204, -1);
				ex.close();
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
			// The last argument reaches the server as the X-Online-Host header, as the recorded
			// string shows.
			int code = Http.doRequest(url, "POST", "data".getBytes("UTF-8"), false, null, 5000, 5000, "host.test");
			assertEquals(204, code);
			assertTrue(Http.isSuccess(code));
			assertEquals("POST host.test data", got.toString());
		} finally {
			server.stop(0);
		}

		// A socket is opened and closed again to get a port that is free at that moment, so the
		// connection is refused and doRequest reports -1.
		ServerSocket free = new ServerSocket(0);
		int closedPort = free.getLocalPort();
		free.close();
		int code = Http.doRequest("http://127.0.0.1:" + closedPort + "/", "GET", "", false, null);
		assertEquals(-1, code);
		assertFalse(Http.isSuccess(code));
	}
}
