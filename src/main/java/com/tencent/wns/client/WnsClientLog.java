/*
 * Gives the app's process static d, i, w and e calls that all go through one lazily created
 * WnsTracer whose file output uses the client config; each call passes its level, tag, message and
 * an optional throwable to trace.
 */
package com.tencent.wns.client;

import com.tencent.base.debug.FileTracer;
import com.tencent.base.debug.FileTracerConfig;
import com.tencent.base.debug.TraceLevel;
import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsTracer;

/**
 * Logger of the client side (the app's process): same folder as the service log, its own file
 * extension (.app.log) and writer thread. It is not the autoTrace target, which stays WnsLog.
 */
final class WnsClientLog extends WnsTracer {

    /**
     * Built once at class load from the inherited LOG_FOLDER, before any instance exists.
     */
    private static final FileTracerConfig CLIENT_CONFIG = new FileTracerConfig(LOG_FOLDER,
            Const.Debug.ClientFileExt, Const.Debug.ClientFileTracerName);

    /**
     * volatile so the double-checked read in getInstance sees a fully built object.
     */
    private static volatile WnsClientLog instance = null;

    private WnsClientLog() {
        super();
        // Replaces whatever tracer the superclass set up with one writing to the client file.
        fileTracer = new FileTracer(CLIENT_CONFIG);
        // Calls the preference handler once with null arguments at creation, without waiting for a
        // real change.
        onSharedPreferenceChanged(null, null);
    }

    private static WnsClientLog getInstance() {
        if (instance == null) {
            synchronized (WnsClientLog.class) {
                if (instance == null) {
                    instance = new WnsClientLog();
                }
            }
        }
        return instance;
    }

    public static void d(String tag, String msg) {
        getInstance().trace(TraceLevel.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        getInstance().trace(TraceLevel.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        getInstance().trace(TraceLevel.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        getInstance().trace(TraceLevel.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        getInstance().trace(TraceLevel.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        getInstance().trace(TraceLevel.ERROR, tag, msg, tr);
    }
}
