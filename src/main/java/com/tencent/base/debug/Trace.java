package com.tencent.base.debug;

import android.util.Log;

/**
 * Logcat-only trace for code that must not depend on the WNS logger.
 */
public class Trace {
	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
