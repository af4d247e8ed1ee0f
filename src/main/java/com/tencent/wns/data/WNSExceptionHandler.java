/*
 * When installed as an uncaught-exception handler, it writes the crash stack trace, the device
 * model, the SDK level, a timestamp and a memory summary to WnsLog. It then flushes and stops the
 * log before passing the crash on to the handler that was the default when this class was
 * initialized. The memory summary is built as one string and falls back to whatever it had already
 * gathered if any step throws.
 */
package com.tencent.wns.data;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.format.Formatter;
import android.text.format.Time;

import com.tencent.base.Global;
import com.tencent.wns.debug.WnsLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class WNSExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static String TAG = WNSExceptionHandler.class.getName();

    /**
     * This is read when the class is initialized, which happens before the first constructor call,
     * so it holds the default handler from before any instance of this class could be installed.
     */
    private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread
            .getDefaultUncaughtExceptionHandler();

    private String mPhoneModel;

    private String mPhoneSdk;

    public WNSExceptionHandler() {
        mPhoneModel = Build.MODEL;
        mPhoneSdk = Build.VERSION.SDK;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter stackTrace = new StringWriter();
        PrintWriter writer = new PrintWriter(stackTrace);
        // Writes the full stack trace into an in-memory string so it can be logged twice: once
        // alone and once inside the larger report.
        ex.printStackTrace(writer);
        WnsLog.e("CrashHandler", ex.getMessage() + "\n" + stackTrace.toString());
        Time now = new Time();
        now.setToNow();
        String time = now.format("%Y-%m-%d %H:%M:%S");
        String phoneModel = "PHONE_MODEL:" + mPhoneModel + "\t\n";
        String androidVersion = "ANDROID_SDK:" + mPhoneSdk + "\t\n";
        time = time + "\t\n";
        String result = stackTrace.toString();
        String resultMem = getMemoryInfo(Global.getContext());
        WnsLog.i(TAG, "\t\n==================LOG=================\t\n" + phoneModel
                + androidVersion + time + result
                + "\t\n==================MemoryInfo=================\t\n" + resultMem
                + "\t\n--------------------------------------\t\n");
        // 强制写入
        WnsLog.getInstance().flush();
        try {
            // Pauses for one second between the flush and the stop; an interrupt only ends the
            // pause early.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        WnsLog.getInstance().stop();
        // Passing the crash on lets the earlier default handler still run. If there was no earlier
        // handler, the method just returns.
        if (sDefaultHandler != null) {
            sDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Runtime sizes are formatted with the platform's file-size formatter, and the
     * Debug.MemoryInfo figures, which are in kB, are converted by toMib. If an exception is thrown
     * partway, the lines added so far are returned.
     */
    String getMemoryInfo(Context context) {
        String result = "";
        try {
            result += "\ntotalMemory()="
                    + formatFileSize(context, Runtime.getRuntime().totalMemory());

            result += "\nmaxMemory()="
                    + formatFileSize(context, Runtime.getRuntime().maxMemory());

            result += "\nfreeMemory()="
                    + formatFileSize(context, Runtime.getRuntime().freeMemory());

            Debug.MemoryInfo mi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mi);

            result += "\ndbg.mi.dalvikPrivateDirty=" + toMib(mi.dalvikPrivateDirty);
            result += "\ndbg.mi.dalvikPss=" + toMib(mi.dalvikPss);
            result += "\ndbg.mi.dalvikSharedDirty=" + toMib(mi.dalvikSharedDirty);

            result += "\ndbg.mi.nativePrivateDirty=" + toMib(mi.nativePrivateDirty);
            result += "\ndbg.mi.nativePss=" + toMib(mi.nativePss);
            result += "\ndbg.mi.nativeSharedDirty=" + toMib(mi.nativeSharedDirty);

            result += "\ndbg.mi.otherPrivateDirty=" + toMib(mi.otherPrivateDirty);
            result += "\ndbg.mi.otherPss" + toMib(mi.otherPss);
            result += "\ndbg.mi.otherSharedDirty=" + toMib(mi.otherSharedDirty);

            result += "\nTotalPrivateDirty=" + toMib(mi.getTotalPrivateDirty());
            result += "\nTotalPss=" + toMib(mi.getTotalPss());
            result += "\nTotalSharedDirty=" + toMib(mi.getTotalSharedDirty());
        } catch (Exception e) {
        }
        return result;
    }

    private String formatFileSize(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    /**
     * Divides by 1024.0 and keeps two decimals, so 2048 kB gives 2.00MB and 1536 kB gives 1.50MB.
     */
    private String toMib(int kib) {
        return String.format("%.2fMB", kib / 1024.0);
    }
}
