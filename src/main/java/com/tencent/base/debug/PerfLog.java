package com.tencent.base.debug;

import android.util.Log;

/**
 * Timing lines, sent to logcat under the tag "PerfLog".
 */
public class PerfLog {
	private static final String TAG = "PerfLog";

	public static void w(String msg) {
		Log.w(TAG, msg);
	}
}
