package com.tencent.safemode;

/**
 * Names of these constants are persisted (tag file, counter keys): do not rename them.
 */
public class SafeModeConst {
    public enum CrashType {
        JAVA_CRASH, NATIVE_CRASH
    }

    public enum SafeModeScene {
        /**
         * Each name is also a counter key in SafeModePre and is reset by removeAllExceptTag.
         */
        START_CRASH_JAVA, START_CRASH_NATIVE, NORMAL_CRASH, DB_FAIL, LOGIN_FAIL, UNKNOWN
    }
}
