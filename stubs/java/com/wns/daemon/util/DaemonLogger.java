/*
 * Stand-in for the logger of the third-party daemon library (com.wns.daemon), which is not
 * available here. The host hands in its own logger; without one the messages go to logcat.
 */
package com.wns.daemon.util;

import android.util.Log;

public class DaemonLogger {

	public interface IDaemonLog {
		void i(String tag, String msg);

		void d(String tag, String msg);

		void w(String tag, String msg);

		void e(String tag, String msg, Throwable tr);
	}

	private static volatile IDaemonLog logger = null;

	public static void setLogger(IDaemonLog l) {
		logger = l;
	}

	public static void i(String tag, String msg) {
		IDaemonLog l = logger;
		if (l != null) {
			l.i(tag, msg);
		} else {
			Log.i(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		IDaemonLog l = logger;
		if (l != null) {
			l.d(tag, msg);
		} else {
			Log.d(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		IDaemonLog l = logger;
		if (l != null) {
			l.w(tag, msg);
		} else {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		IDaemonLog l = logger;
		if (l != null) {
			l.e(tag, msg, tr);
		} else {
			Log.e(tag, msg, tr);
		}
	}
}
