/*
 * Checks AccessCollector's batching against a loopback HttpServer whose handler queues each
 * request body. The backup IP points reports at that server. Sample rate 1, a count limit of 2 and
 * an hour-long interval leave the record count, or an explicit force, as the only triggers for a
 * POST.
 */
package com.tencent.wns.access;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccessCollectorTest {

	/**
	 * With one-in-one sampling, the second record reaches the count threshold and both go out in
	 * one POST to the report server; a lone record below the threshold stays until forced.
	 */
	@Test
	public void batchIsPostedAtThreshold() throws Exception {
		// Room for four bodies; add throws if more arrive than that.
		final BlockingQueue<String> bodies = new ArrayBlockingQueue<String>(4);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				bodies.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
				ex.sendResponseHeaders(200, -1);
				ex.close();
			}
		});
		server.start();
		try {
			// Reports go to the backup IP, so setting it to the local server captures them.
			AccessCollector.setBackupIP("127.0.0.1:" + server.getAddress().getPort());
			AccessCollector.setSampleRate(1);
			AccessCollector.setMaxCount(2);
			// An hour-long interval keeps elapsed time from sending anything during the test.
			AccessCollector.setMaxInterval(3600000L);
			AccessCollector c = AccessCollector.getInstance();

			c.report("wns.test.one", 10001L, 0, 5, false);
			// One record is below the count of 2, so even after flush nothing may arrive within
			// 300 ms.
			c.flush();
			assertNull(bodies.poll(300, TimeUnit.MILLISECONDS));
			c.report("wns.test.two", 10001L, 1, 6, false);
			// The second record reaches the count, so both go out in one body, which also carries
			// count=2.
			String body = bodies.poll(10, TimeUnit.SECONDS);
			assertNotNull(body);
			assertTrue(body, body.startsWith("deviceinfo="));
			assertTrue(body, body.contains("=wns.test.one&") && body.contains("=wns.test.two&"));
			assertTrue(body, body.contains("count=2"));

			// The last argument true forces this lone record out without waiting for a second one.
			c.report("wns.test.three", 10001L, 0, 7, true);
			assertTrue(bodies.poll(10, TimeUnit.SECONDS).contains("commandid=wns.test.three"));
		} finally {
			server.stop(0);
		}
	}
}
