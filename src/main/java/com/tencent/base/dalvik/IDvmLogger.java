package com.tencent.base.dalvik;

/**
 * Receives the dalvik helpers' log lines instead of logcat (LinearAllocCrack.setDebugOutput).
 */
public interface IDvmLogger {
    void dvmDebugOutput(int priority, String tag, String msg, Throwable tr);
}
