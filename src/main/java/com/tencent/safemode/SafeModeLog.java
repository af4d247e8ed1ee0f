package com.tencent.safemode;

import android.content.Context;

import com.tencent.wns.debug.WnsTracer;

/**
 * Safe mode's logging; enable turns on the extra diagnostics once a valid enter tag is loaded.
 */
public class SafeModeLog {
    public static boolean enable = false;

    public static void initLogger(Context c) {
        // Only the flag is set; the context is not used.
        enable = true;
    }

    public static void trace(int level, String tag, String msg, Throwable t) {
        // Every level is forwarded to WnsTracer, whether or not enable is set.
        WnsTracer.autoTrace(level, tag, msg, t);
    }
}
