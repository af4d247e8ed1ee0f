package com.tencent.safemode;

/**
 * What the host app reports to safe mode.
 */
public interface ISafeMode {
    /**
     * There are two overloads, one with the app's start time and one with the crash time only.
     */
    int crashInc(long startTime, long crashTime, SafeModeConst.CrashType type);

    int crashInc(long crashTime, SafeModeConst.CrashType type);

    void autoClearNotify(int bit);

    void oneKeyRecoveryNotify(int bit);

    void updateNotify();

    String getUpdateUrl();
}
