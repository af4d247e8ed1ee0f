/*
 * Finds and caches the current process name and whether it is the app's main process.
 * isMainProcess and isWnsProcess both depend on myProcessName, which queries ActivityManager once
 * and stores the result. The setters can fill either cache directly, bypassing the lookup. A
 * cached value of null means "unknown", so lookups that fail are retried on the next call.
 */
package com.tencent.base.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessUtils {
    private static final String WNS_SERVICE = ":service";

    /**
     * A null value means not yet determined, and volatile lets the unlocked fast path see values
     * written by other threads.
     */
    private static volatile Boolean sMainProcess = null;
    private static Object mainProcessLock = new Object();
    private static volatile String sProcessName = null;
    private static Object processNameLock = new Object();

    public static void setProcessName(String processName) {
        sProcessName = processName;
    }

    public static void setIsMainProcess(boolean mainProcess) {
        sMainProcess = mainProcess;
    }

    /**
     * Judge whether the current process is the application's main process
     *
     * @param context Context to be used in this method
     * @return boolean True if running in the main process, false otherwise
     */
    public static boolean isMainProcess(Context context) {
        if (sMainProcess != null) {
            return sMainProcess;
        }

        // Nothing is re-checked inside the lock, so threads waiting here each recompute, but they
        // arrive at the same result.
        synchronized (mainProcessLock) {
            if (context != null) {
                String processName = myProcessName(context);
                if (processName != null) {
                    // The name is compared with the process name declared in the application info,
                    // which by default is the package name.
                    sMainProcess = processName.equals(context.getApplicationInfo().processName);
                    return sMainProcess;
                }
            }
        }

        // A null context or unknown process name returns false without caching, so a later call
        // can still succeed.
        return false;
    }

    /**
     * Get process name of current application running on
     *
     * @param context Context to be used in this method
     * @return String Process name
     */
    public static String myProcessName(Context context) {
        if (sProcessName != null) {
            return sProcessName;
        }
        synchronized (processNameLock) {
            // A null result is stored as null, leaving the cache empty so the next call queries
            // again.
            sProcessName = obtainProcessName(context);
            return sProcessName;
        }
    }

    private static String obtainProcessName(Context context) {
        String processName = null;

        try {
            if (null != context) {
                int pid = android.os.Process.myPid();
                ActivityManager activityManager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager
                        .getRunningAppProcesses();

                if (null != runningProcesses && runningProcesses.size() > 0) {
                    // The entry whose pid matches this process supplies the name; with no match
                    // the name stays null.
                    for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                        if (processInfo != null && processInfo.pid == pid) {
                            processName = processInfo.processName;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return processName;
    }

    public static boolean isWnsProcess(Context context) {
        String processName = myProcessName(context);
        // Matches any name containing ":service" anywhere, for example "app:service".
        return processName != null && processName.contains(WNS_SERVICE);
    }
}
