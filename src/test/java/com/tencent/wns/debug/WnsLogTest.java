/*
 * Checks that WnsLog lines reach both logcat and the files WnsTracer writes, that a report file
 * can be built from those files, and that the file level mask filters lines by level. flush is
 * called before each file read so buffered lines are on disk. restoreLevel resets the mask after
 * each test, since setFileTraceLevel changes static state that later tests share.
 */
package com.tencent.wns.debug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WnsLogTest {

	@After
	public void restoreLevel() {
		WnsTracer.setFileTraceLevel(63);
	}

	@Test
	public void lineGoesToLogcatAndToTheLogFile() throws Exception {
		WnsLog.i("T", "hello file");
		WnsLog.getInstance().flush();

		assertFalse(ShadowLog.getLogsForTag("T").isEmpty());
		// A file line is the level letter, the thread name in brackets, the tag in brackets, then
		// the message.
		assertTrue(readAll(WnsTracer.getLogFilePath()).contains("I [" + Thread.currentThread().getName() + "] [T] hello file"));

		// Passes the current time and a span of 86400000 ms, one day, which must take in the line
		// just written.
		File report = WnsTracer.prepareReportLogFileByTime(System.currentTimeMillis(), 86400000L);
		assertNotNull(report);
		assertTrue(new String(Files.readAllBytes(report.toPath()), "UTF-8").contains("hello file"));
	}

	/**
	 * The server's LogLevel 0 gives mask 48 (error and assert): info lines then stay out of the file.
	 */
	@Test
	public void levelMaskKeepsLowerLevelsOutOfTheFile() throws Exception {
		WnsTracer.setFileTraceLevel(48);
		WnsLog.i("T", "quiet line");
		WnsLog.e("T", "loud line");
		WnsLog.getInstance().flush();

		String all = readAll(WnsTracer.getLogFilePath());
		assertFalse(all.contains("quiet line"));
		assertTrue(all.contains("loud line"));
	}

	/**
	 * Walks the directory recursively and joins every file ending in .wns.log; a directory that
	 * lists as null adds nothing.
	 */
	private static String readAll(File dir) throws Exception {
		StringBuilder sb = new StringBuilder();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					sb.append(readAll(f));
				} else if (f.getName().endsWith(".wns.log")) {
					sb.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
				}
			}
		}
		return sb.toString();
	}
}
