/*
 * Provides one lazily created WnsTracer shared by the process, plus static logging shortcuts at
 * five levels. Each v/d/i/w/e overload gets the shared instance and calls trace with its
 * TraceLevel constant, the tag, the message and a Throwable (null in the two-argument forms). The
 * constructor wires in a FileTracer and registers itself before any message is traced.
 */
package com.tencent.wns.debug;

import com.tencent.base.debug.FileTracer;
import com.tencent.base.debug.TraceLevel;

public final class WnsLog extends WnsTracer implements TraceLevel {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before the
     * constructor has finished.
     */
    private static volatile WnsLog instance = null;

    public static WnsLog getInstance() {
        if (instance == null) {
            synchronized (WnsLog.class) {
                // Checked again under the class lock so two threads that both saw null do not each
                // build an instance.
                if (instance == null) {
                    instance = new WnsLog();
                }
            }
        }
        return instance;
    }

    public static void v(String tag, String message) {
        getInstance().trace(VERBOSE, tag, message, null);
    }

    public static void v(String tag, String message, Throwable t) {
        getInstance().trace(VERBOSE, tag, message, t);
    }

    public static void d(String tag, String message) {
        getInstance().trace(DEBUG, tag, message, null);
    }

    public static void d(String tag, String message, Throwable t) {
        getInstance().trace(DEBUG, tag, message, t);
    }

    public static void i(String tag, String message) {
        getInstance().trace(INFO, tag, message, null);
    }

    public static void i(String tag, String message, Throwable t) {
        getInstance().trace(INFO, tag, message, t);
    }

    public static void w(String tag, String message) {
        getInstance().trace(WARN, tag, message, null);
    }

    public static void w(String tag, String message, Throwable t) {
        getInstance().trace(WARN, tag, message, t);
    }

    public static void e(String tag, String message) {
        getInstance().trace(ERROR, tag, message, null);
    }

    public static void e(String tag, String message, Throwable t) {
        getInstance().trace(ERROR, tag, message, t);
    }

    protected WnsLog() {
        super();
        fileTracer = new FileTracer(SERVICE_CONFIG);
        setInstance(this);
        // Runs with null arguments only after fileTracer is assigned and setInstance has been
        // called, so the call sees both.
        onSharedPreferenceChanged(null, null);
    }
}
