/*
 * Enlarges Dalvik's LinearAlloc region in the running process through a native library, on
 * releases below Android 3.0. resizeLinearAlloc loads the library on demand and reads
 * /proc/self/maps via MemoryMap to find the process heap and the dalvik-LinearAlloc segment. It
 * then passes their addresses and a page-rounded size to nativeResizeLinearAlloc and translates
 * the returned code with DvmResult. A marker file in the app's files directory brackets the native
 * call, so a run that never returned blocks later attempts. Logging goes through debugOutput,
 * which forwards each message and also keeps it in a buffer readable with getAllLogs.
 */
package com.tencent.base.dalvik;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.base.dalvik.DvmResult.LinearAllocResult;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class LinearAllocCrack {

    private static final String TAG = "LinearAllocCracker";

    /**
     * Requests below this 5 MB floor (5242880 bytes) are answered with SUCCESS_NO_NEED and never
     * reach native code.
     */
    public static final int MIN_BUFFER_SIZE = (5 * 1024 * 1024);
    public static final int DEF_BUFFER_RESIZE = (8 * 1024 * 1024);

    private static final int SYSTEM_PAGE_SIZE = 4096;

    private static final String CRACKING_FILE_NAME = "cracking";

    public static final String MMAP_PROCESS_HEAP = "[heap]";
    public static final String MMAP_DALVIK_LINEARALLOC = "dalvik-LinearAlloc";

    /**
     * Set only after a successful System.loadLibrary, so a failed load is retried on the next
     * resize call.
     */
    private static boolean sNativeLoaded = false;

    private static IDvmLogger sDvmLogger = null;
    /**
     * Guarded by the class lock; clearAllLogs sets it to null and debugOutput recreates it.
     */
    private static StringBuilder sLogBuffer = new StringBuilder();

    /**
     * resizeLinearAlloc calls this only while sNativeLoaded is false. Any Throwable, including
     * UnsatisfiedLinkError, is logged and turned into a false return.
     */
    private static boolean loadNativeLibrary() {
        try {
            System.loadLibrary("dalvik_lac");
            sNativeLoaded = true;
        } catch (Throwable t) {
            logError("cannot load the library: "
                    + t.toString()
                    + "\n"
                    + Log.getStackTraceString(t));
            sNativeLoaded = false;
        }

        return sNativeLoaded;
    }

    /**
     * 尝试调整应用的LinearAlloc区域的大小为8MB
     *
     * @param context
     * @return result
     */
    public static LinearAllocResult resizeLinearAlloc(Context context) {
        return resizeLinearAlloc(DEF_BUFFER_RESIZE, context);
    }

    /**
     * 尝试调整应用的LinearAlloc区域的大小
     *
     * @param newBufferSize 新的Buffer大小
     * @param context
     * @return result
     */
    public static LinearAllocResult resizeLinearAlloc(int newBufferSize,
            Context context) {

        // UNKNOWN stays the result when the marker file from a previous run blocks the native
        // call.
        LinearAllocResult resu = LinearAllocResult.UNKNOWN;

        // check android version, run only when it's below Android 3.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            logError("no need to resize LinearAlloc on Android "
                    + Build.VERSION.RELEASE);
            resu = LinearAllocResult.SUCCESS_NO_NEED;
        } else if (sNativeLoaded || loadNativeLibrary()) {
            // use specified or default
            if (newBufferSize <= 0) {
                newBufferSize = DEF_BUFFER_RESIZE;
                logInfo("use default buffer size => " + newBufferSize);
            }

            // Sizes of 5 MB and above are rounded down to a multiple of 4096 before use, e.g.
            // 8390000 becomes 2048 * 4096 = 8388608.
            if (newBufferSize < MIN_BUFFER_SIZE) {
                resu = LinearAllocResult.SUCCESS_NO_NEED;
            } else {
                // new buffer size should be n * PAGE_SIZE
                newBufferSize = (newBufferSize / SYSTEM_PAGE_SIZE)
                        * SYSTEM_PAGE_SIZE;

                // An empty list means the maps file could not be read or no line parsed.
                List<MemoryMap> mapList = MemoryMap.getSelfMap();
                if (mapList.size() < 1) {
                    resu = LinearAllocResult.FAIL_READING_SELF_MMAP;
                } else {
                    // Sorting first makes findFirst return the lowest-addressed segment whose path
                    // contains each name.
                    MemoryMap.sortByStartAddr(mapList);
                    MemoryMap heapSeg = MemoryMap.findFirst(mapList,
                            MMAP_PROCESS_HEAP);
                    if (heapSeg == null) {
                        logError("cannot find the Heap of this process");
                        resu = LinearAllocResult.FAIL_FIND_HEAP_OR_LINEAR_ALLOC;
                    } else {
                        MemoryMap linearAllocSeg = MemoryMap.findFirst(mapList,
                                MMAP_DALVIK_LINEARALLOC);
                        if (linearAllocSeg == null) {
                            logError("cannot find the LinearAlloc of dalvik");
                            resu = LinearAllocResult.FAIL_FIND_HEAP_OR_LINEAR_ALLOC;
                        } else {
                            logInfo(String.format(
                                    "Process Heap found! 0x%x -> 0x%x",
                                    heapSeg.getStartAddr(),
                                    heapSeg.getEndAddr()));
                            logInfo(String.format(
                                    "LinearAlloc found! started at 0x%x",
                                    linearAllocSeg.getStartAddr()));

                            // Marker file protocol: create the flag, run the native code, delete
                            // the flag. If the process dies inside the native call, the flag
                            // survives, isSuccessLastTime returns false on every later call, and
                            // the resize is skipped.
                            String flagFilePath = generateTargetPath(context,
                                    CRACKING_FILE_NAME);
                            if (isSuccessLastTime(flagFilePath)) {
                                createFlag(flagFilePath);

                                int nativeResu = nativeResizeLinearAlloc(
                                        heapSeg.getStartAddr(),
                                        heapSeg.getEndAddr(),
                                        linearAllocSeg.getStartAddr(),
                                        newBufferSize);

                                DvmFlagRemover flagRemover = new DvmFlagRemover();
                                flagRemover.removeFlag(flagFilePath);

                                // Native codes are mapped through fromError, so unexpected values
                                // become UNKNOWN.
                                resu = LinearAllocResult.fromError(nativeResu);
                            } else {
                                logError("cannot modify the LinearAlloc of dalvik in last time");
                            }
                        }
                    }
                }
            }
        } else {
            logError("cannot do anythin' for no native library loaded");
            resu = LinearAllocResult.FAIL_NO_NATIVE_LIB;
        }

        return resu;
    }

    /**
     * The caller ignores the return value. It is true even when the file already existed, because
     * createNewFile's boolean result is not checked.
     */
    private static boolean createFlag(String flagFilePath) {
        boolean resu = false;

        if (!TextUtils.isEmpty(flagFilePath)) {
            File flagFile = new File(flagFilePath);
            try {
                flagFile.createNewFile();
                resu = true;
            } catch (IOException ignored) {

            }
        }

        return resu;
    }

    /**
     * Builds an absolute path inside the app's private files directory, e.g. <filesDir>/cracking.
     */
    private static String generateTargetPath(Context context, String fileName) {
        File filesDir = context.getFilesDir();
        return filesDir.getAbsolutePath() + File.separator + fileName;
    }

    /**
     * Returns true only for a non-empty path whose file is absent; an empty path counts as not
     * successful.
     */
    public static boolean isSuccessLastTime(String flagFilePath) {
        boolean resu = false;

        if (!TextUtils.isEmpty(flagFilePath)) {
            File flagFile = new File(flagFilePath);
            if (!flagFile.exists()) {
                resu = true;
            }
        }

        return resu;
    }

    /**
     * Holds the class lock, so output and buffering from concurrent threads stay in one order.
     * Each entry is stored as the numeric priority, the tag in brackets and the message, e.g. "6
     * [LinearAllocCracker] ..." for Log.ERROR.
     */
    public static void debugOutput(int priority, String tag, String msg) {
        synchronized (LinearAllocCrack.class) {
            if (sDvmLogger == null) {
                Log.println(priority, tag, msg);
            } else {
                // An installed logger replaces android.util.Log entirely; the fourth argument is
                // always null here.
                sDvmLogger.dvmDebugOutput(priority, tag, msg, null);
            }

            // cache flow logs
            if (sLogBuffer == null) {
                sLogBuffer = new StringBuilder();
            }

            sLogBuffer.append(priority).append(" [").append(tag).append("] ")
                    .append(msg).append('\n');
        }
    }

    private static void logError(String msg) {
        debugOutput(Log.ERROR, TAG, msg);
    }

    private static void logInfo(String msg) {
        debugOutput(Log.INFO, TAG, msg);
    }

    /**
     * Passing null restores output through android.util.Log.
     */
    public static void setDebugOutput(IDvmLogger dvmLogger) {
        synchronized (LinearAllocCrack.class) {
            sDvmLogger = dvmLogger;
        }
    }

    /**
     * Drops the whole buffer rather than emptying it; the next debugOutput starts a fresh one.
     */
    public static void clearAllLogs() {
        synchronized (LinearAllocCrack.class) {
            if (sLogBuffer != null) {
                sLogBuffer = null;
            }
        }
    }

    /**
     * Returns an empty string after clearAllLogs until something is logged again.
     */
    public static String getAllLogs() {
        synchronized (LinearAllocCrack.class) {
            String resu = "";
            if (sLogBuffer != null) {
                resu = sLogBuffer.toString();
            }
            return resu;
        }
    }

    /**
     * This is the core function for hacking the libdvm.so to resize the
     * LinearAlloc of dalvik.
     *
     * @param processHeapStartAddr
     * @param processHeapEndAddr
     * @param linearAllocStartAddr
     * @param linearAllocNewSize
     * @return result
     */
    public static native int nativeResizeLinearAlloc(
            long processHeapStartAddr, long processHeapEndAddr,
            long linearAllocStartAddr, int linearAllocNewSize);
}
