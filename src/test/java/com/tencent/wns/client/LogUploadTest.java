/*
 * Runs log reports, file uploads, a server-pushed upload order and crash logging through
 * TestHost's client and service, with AccessServerStub answering as server. Tests that upload
 * first call startWithConfig, so the fetched config sends uploads to the stub's log port. reply
 * and code carry each result code through a queue. whole rebuilds the uploaded bytes from the
 * decoded reports and checks the order of the pieces. tearDown stops whatever host a test created.
 */
package com.tencent.wns.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.debug.WnsTracer;
import com.tencent.wns.ipc.RemoteCallback;
import com.tencent.wns.ipc.RemoteData;
import com.tencent.wns.jce.QMF_LOG.LogInfo;
import com.tencent.wns.jce.QMF_LOG.WnsCmdReportLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.access.AccessServerStub;

/**
 * Log report, file upload, the server-ordered upload and the crash log, through WnsClient and the
 * service as the app starts them. The uploads go to the stand-in's port 80 once its config has set
 * ReportLogServer to 127.0.0.1 (a guest login fetches the config).
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
	/**
	 * Used as the login account and as the owner of reports and pushes.
	 */
	private static final long UIN = 10001L;
	/**
	 * Created inside each test; it stays null if a test fails before that, hence the check in
	 * tearDown.
	 */
	private TestHost host;

	@After
	public void tearDown() {
		if (host != null) {
			host.stop();
		}
	}

	@Test
	public void reportCarriesTheLinesOfTheSpan() throws Exception {
		startWithConfig();
		WnsLog.i("LogUploadTest", "line to report");
		BlockingQueue<Integer> result = new ArrayBlockingQueue<Integer>(1);
		// The current time and 60000 ms give the span to report; the last string comes back on the
		// server as attach_info.
		host.client.reportLog(UIN, "title", "content", System.currentTimeMillis(), 60000L, "info", reply(result));

		// 0 means success; the decoded report must also be the first one the server holds.
		assertEquals(Integer.valueOf(0), code(result));
		WnsCmdReportLog log = host.server.reportLogs().get(0);
		assertEquals("title", log.sFeedbackTitle);
		assertEquals("info", log.attach_info);
		assertTrue(new String(whole(), "UTF-8").contains("[LogUploadTest] line to report"));
	}

	@Test
	public void reportOfAnEmptySpanFails() throws Exception {
		startWithConfig();
		BlockingQueue<Integer> result = new ArrayBlockingQueue<Integer>(1);
		// A start ten days back with a one-minute span covers no written log, so the expected
		// result is -1 with no upload.
		long tenDaysAgo = System.currentTimeMillis() - 10 * 86400000L;
		host.client.reportLog("uid", "title", "content", tenDaysAgo, 60000L, reply(result));

		assertEquals(Integer.valueOf(-1), code(result));
		assertTrue(host.server.uploads().isEmpty());
	}

	/** A zip of about 600 KB goes as two pieces (512 KB and the rest) that together give it back. */
	@Test
	public void uploadedZipArrivesWhole() throws Exception {
		startWithConfig();
		File zip = new File(host.app.getCacheDir(), "logs.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// Level 0 stores the random bytes uncompressed, keeping the zip above 524288 bytes so it
		// has to split into two pieces.
		out.setLevel(0);
		out.putNextEntry(new ZipEntry("a.log"));
		byte[] data = new byte[600000];
		new Random(1).nextBytes(data);
		out.write(data);
		out.close();
		BlockingQueue<Integer> result = new ArrayBlockingQueue<Integer>(1);
		host.client.uploadFile(UIN, "title", "content", "logs.zip", zip.getPath(), reply(result));

		assertEquals(Integer.valueOf(0), code(result));
		// Two reports: 512 KB first, then the remaining bytes.
		assertEquals(2, host.server.reportLogs().size());
		assertEquals("logs.zip", host.server.reportLogs().get(0).category);
		// whole joins the pieces by checking offsets, so equality with the file shows nothing was
		// lost or reordered.
		assertArrayEquals(Files.readAllBytes(zip.toPath()), whole());
	}

	@Test
	public void uploadWithABadNameFailsAtOnce() throws Exception {
		host = new TestHost(null);
		// The results are polled without waiting, so both must arrive during the upload calls
		// themselves.
		BlockingQueue<Integer> result = new ArrayBlockingQueue<Integer>(2);
		// A .txt name here and an empty path next must each give -1.
		host.client.uploadFile(UIN, "title", "content", "logs.txt", "/x/logs.txt", reply(result));
		host.client.uploadFile(UIN, "title", "content", "logs.zip", "", reply(result));
		assertEquals(Integer.valueOf(-1), result.poll());
		assertEquals(Integer.valueOf(-1), result.poll());
	}

	@Test
	public void serverOrderedUploadSendsTheLogAndAcks() throws Exception {
		startWithConfig();
		WnsLog.i("LogUploadTest", "line the server asked for");
		// push returns true once the server has sent the command; the service must then reply and
		// upload its log.
		assertTrue(host.server.push(UIN, "wns.logupload", null, false));

		// Waits for the client's wns.logupload reply before checking for the upload.
		assertNotNull(host.server.await("wns.logupload", TestHost.WAIT_MS));
		assertTrue(TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !host.server.reportLogs().isEmpty();
			}
		}));
		assertTrue(new String(whole(), "UTF-8").contains("line the server asked for"));
	}

	/** WnsMain puts its handler in front of the platform's: the crash reaches the log, then that one. */
	@Test
	public void crashIsLoggedThenHandedOn() throws Exception {
		host = new TestHost(null);
		// nanoTime makes the message unique, so the log search can only match this crash.
		final RuntimeException crash = new IllegalStateException("crash " + System.nanoTime());
		Thread t = new Thread(new Runnable() {
			public void run() {
				throw crash;
			}
		});
		t.start();
		// The join is bounded, so a handler that never returns cannot stall the test.
		t.join(TestHost.WAIT_MS);

		// The exception showing up in crashes proves it was passed on after WnsMain's handler ran.
		assertTrue(TestHost.crashes.contains(crash));
		// The log file for the last minute must hold the device header and this crash's message.
		File log = WnsTracer.prepareReportLogFileByTime(System.currentTimeMillis(), 60000L);
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text.contains("PHONE_MODEL:") && text.contains(crash.getMessage()));
	}

	/** The stand-in on port 80, the service and client, and its config (ReportLogServer) applied. */
	private void startWithConfig() throws Exception {
		host = new TestHost(new AccessServerStub().start());
		assertEquals(AccessServerStub.LOG_UPLOAD_PORT, host.server.logPort());
		// The login makes the service fetch config; waiting for CONFIG_UPDATED ensures
		// ReportLogServer is applied before any upload.
		host.client.login(String.valueOf(UIN), true, false, 0, null);
		assertNotNull(host.awaitEvent(Const.Event.CONFIG_UPDATED));
	}

	/** The log bytes of every report the stand-in decoded, in file order. */
	private byte[] whole() throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (WnsCmdReportLog r : host.server.reportLogs()) {
			// Each report carries its piece as the first log entry.
			LogInfo piece = r.loglist.get(0);
			// Each offset must equal the bytes gathered so far, so the pieces are contiguous and
			// in order.
			assertEquals(all.size(), piece.offset);
			all.write(piece.log_binary_detail);
		}
		return all.toByteArray();
	}

	/** The result code once it has come (the main looper idled meanwhile), or null. */
	private static Integer code(final BlockingQueue<Integer> result) throws Exception {
		// The result of waitFor is ignored; on a timeout poll returns null, and the assertion
		// reports it.
		TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !result.isEmpty();
			}
		});
		return result.poll();
	}

	/**
	 * Each finished report adds its code to the queue; add throws if the queue is already full.
	 */
	private static RemoteCallback.ReportLogCallback reply(final BlockingQueue<Integer> result) {
		return new RemoteCallback.ReportLogCallback() {
			@Override
			public void onReportLogFinished(RemoteData.ReportLogArgs args, int resultCode) {
				result.add(resultCode);
			}
		};
	}
}
