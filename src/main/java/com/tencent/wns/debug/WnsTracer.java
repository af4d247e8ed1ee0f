package com.tencent.wns.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.util.Log;

import com.tencent.base.Global;
import com.tencent.base.debug.FileTracer;
import com.tencent.base.debug.FileTracerConfig;
import com.tencent.base.debug.TraceLevel;
import com.tencent.base.os.info.StorageDash;
import com.tencent.wns.data.Const;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the WNS loggers: every line goes to logcat and, if its level is in the file trace mask,
 * to a FileTracer. The level mask, keep period and size budget are static settings (fed by the
 * server config through Settings) and are applied to the tracer of the instance set with
 * setInstance.
 */
public class WnsTracer implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "WnsTracer";

    private static final String REPORT_FILE = "report.log";

    /**
     * The folder of both loggers' files (WnsLog's and WnsClientLog's), looked up on each use.
     */
    protected static final FileTracerConfig.RootFolder LOG_FOLDER = new FileTracerConfig.RootFolder() {
        @Override
        public File get() {
            return getLogFilePath();
        }
    };

    protected static final FileTracerConfig SERVICE_CONFIG = new FileTracerConfig(LOG_FOLDER,
            Const.Debug.FileExt, Const.Debug.FileTracerName);

    /**
     * Readers copy this to a local first, so a concurrent setInstance cannot change it between the
     * null check and the call.
     */
    private static volatile WnsTracer instance = null;

    private static volatile int fileTraceLevel = Const.Debug.DefFileTraceLevel;

    private static volatile long maxKeepPeriod = Const.Debug.DefFileKeepPeriod;

    /**
     * Cast to long before multiplying so a large block count cannot overflow int.
     */
    private static volatile long maxFolderSize = (long) Const.Debug.DefFileBlockCount * Const.Debug.FileBlockSize;

    /**
     * Set by subclasses. Each method copies it to a local before the null check.
     */
    protected volatile FileTracer fileTracer = null;

    private volatile boolean fileTracerEnabled = Const.Debug.FileTracerEnabled;

    /**
     * Sets up fields only; it must not log through WnsLog, whose instance is not set yet.
     */
    protected WnsTracer() {
    }

    protected static void setInstance(WnsTracer tracer) {
        instance = tracer;
    }

    /**
     * Reads the debug keys from sp when it is given, then applies the static settings to the file
     * tracer; (null, null) just applies them.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if (sp != null) {
            // Missing keys keep the current value, so sp overrides only what it holds.
            fileTraceLevel = sp.getInt(Const.Debug.FileTraceLevel, fileTraceLevel);
            maxKeepPeriod = sp.getLong(Const.Debug.FileKeepPeriod, maxKeepPeriod);
            // -1 marks a missing key. A zero or negative count leaves the size budget as it is.
            int blocks = sp.getInt(Const.Debug.FileBlockCount, -1);
            if (blocks > 0) {
                maxFolderSize = (long) blocks * Const.Debug.FileBlockSize;
            }
        }
        // trace reads the level mask from this same config, so a new mask takes effect from the
        // next line.
        FileTracer tracer = fileTracer;
        if (tracer != null) {
            FileTracerConfig cfg = tracer.getConfig();
            cfg.setTraceLevel(fileTraceLevel);
            cfg.setKeepPeriod(maxKeepPeriod);
            cfg.setMaxFolderSize(maxFolderSize);
        }
    }

    public void trace(int level, String tag, String msg, Throwable tr) {
        if (Const.Debug.LogcatTracerEnabled) {
            logcat(level, tag, msg, tr);
        }
        FileTracer tracer = fileTracer;
        // The level is tested as a bit against the mask. A line is written only when its bit is
        // set.
        if (fileTracerEnabled && tracer != null && (level & tracer.getConfig().getTraceLevel()) != 0) {
            tracer.trace(level, Thread.currentThread(), System.currentTimeMillis(), tag, msg, tr);
        }
    }

    public void setFileTracerEnabled(boolean on) {
        FileTracer tracer = fileTracer;
        // Flush before disabling so lines already buffered reach the file.
        if (!on && tracer != null) {
            tracer.flush();
        }
        fileTracerEnabled = on;
        if (tracer != null) {
            tracer.setEnabled(on);
        }
    }

    public void flush() {
        FileTracer tracer = fileTracer;
        if (tracer != null) {
            tracer.flush();
        }
    }

    public void stop() {
        FileTracer tracer = fileTracer;
        if (tracer != null) {
            tracer.quit();
        }
    }

    /**
     * Goes to the instance set with setInstance, or to logcat alone while there is none; it never
     * creates WnsLog itself.
     */
    public static void autoTrace(int level, String tag, String msg, Throwable tr) {
        // Before setInstance, or after it was given null, lines reach logcat only and never the
        // file.
        WnsTracer tracer = instance;
        if (tracer != null) {
            tracer.trace(level, tag, msg, tr);
        } else if (Const.Debug.LogcatTracerEnabled) {
            logcat(level, tag, msg, tr);
        }
    }

    /**
     * The static setters apply at once to the current instance's tracer. Without one they are only
     * stored until the next onSharedPreferenceChanged.
     */
    public static void setFileTraceLevel(int mask) {
        fileTraceLevel = mask;
        applySettings();
    }

    public static void setMaxKeepPeriod(long ms) {
        maxKeepPeriod = ms;
        applySettings();
    }

    public static void setMaxFolderSize(long bytes) {
        maxFolderSize = bytes;
        applySettings();
    }

    private static void applySettings() {
        WnsTracer tracer = instance;
        if (tracer != null) {
            // (null, null) skips the preference read and only pushes the static values to the
            // tracer.
            tracer.onSharedPreferenceChanged(null, null);
        }
    }

    /**
     * &lt;base&gt;/Tencent/wns/Logs, created if missing. The base is the external files folder when
     * external storage is mounted with enough free space, otherwise the internal one; null before
     * Global is initialised.
     */
    @SuppressWarnings("deprecation")
    public static File getLogFilePath() {
        Context context = Global.getContext();
        if (context == null) {
            return null;
        }
        File base = null;
        try {
            if (StorageDash.hasExternal()) {
                File ext = context.getExternalFilesDir(null);
                StatFs stat = (ext == null) ? null : new StatFs(ext.getPath());
                // Free space is available blocks times block size, in long. For example, 1000
                // blocks of 4096 bytes give 4,096,000 bytes, which is compared with
                // MinSpaceRequired.
                if (stat != null && (long) stat.getAvailableBlocks() * stat.getBlockSize() >= Const.Debug.MinSpaceRequired) {
                    base = ext;
                }
            }
        } catch (Exception e) {
            // Any failure while checking external storage falls back to the internal files folder.
            base = null;
        }
        if (base == null) {
            base = context.getFilesDir();
        }
        File root = new File(base, Const.Debug.FileRoot);
        // The folder is returned whether or not mkdirs created it.
        root.mkdirs();
        return root;
    }

    public static void writeTagToFile(File f, String text) {
        if (f == null || text == null) {
            return;
        }
        OutputStream out = null;
        try {
            File parent = f.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Replaces any existing content of f.
            out = new FileOutputStream(f);
            out.write(text.getBytes("UTF-8"));
        } catch (Exception e) {
            // Failures are only logged as WARN and not rethrown.
            autoTrace(TraceLevel.WARN, TAG, "writeTagToFile failed", e);
        } finally {
            close(out);
        }
    }

    /**
     * Joins, oldest first, the blocks of both loggers that were last written at or after
     * endTime - spanMs, from the day folders of that time up to the one of endTime, into
     * root/report.log; null if no block matched.
     */
    public static File prepareReportLogFileByTime(long endTime, long spanMs) {
        WnsTracer tracer = instance;
        if (tracer != null) {
            // Flush first so lines still buffered are in the blocks being joined.
            tracer.flush();
        }
        File root = getLogFilePath();
        if (root == null) {
            return null;
        }
        final long start = endTime - spanMs;
        List<File> blocks = new ArrayList<File>();
        String lastDay = FileTracer.getDayFolderName(endTime);
        Calendar day = Calendar.getInstance();
        // A negative spanMs puts start after endTime, and min keeps the walk from starting past
        // endTime. For example, 48 hours ending at 10:00 on day 3 walks days 1, 2 and 3, keeping
        // blocks modified from 10:00 on day 1.
        day.setTimeInMillis(Math.min(start, endTime));
        while (true) {
            String dayName = FileTracer.getDayFolderName(day.getTimeInMillis());
            File[] files = new File(root, dayName).listFiles();
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
                    // A block is chosen by its last write time, so one begun before start is still
                    // copied whole.
                    if (f.isFile() && f.lastModified() >= start
                            && (name.endsWith(Const.Debug.FileExt) || name.endsWith(Const.Debug.ClientFileExt))) {
                        blocks.add(f);
                    }
                }
            }
            // The walk ends at the first folder name not less than endTime's, which needs later
            // days to give later names in string order.
            if (dayName.compareTo(lastDay) >= 0) {
                break;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        if (blocks.isEmpty()) {
            return null;
        }
        Collections.sort(blocks, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Oldest first: by day folder name, then by modification time within a day.
                int byDay = a.getParentFile().getName().compareTo(b.getParentFile().getName());
                return byDay != 0 ? byDay : Long.compare(a.lastModified(), b.lastModified());
            }
        });
        File report = new File(root, REPORT_FILE);
        OutputStream out = null;
        try {
            // report.log is overwritten on each call.
            out = new FileOutputStream(report);
            byte[] buf = new byte[8192];
            for (File f : blocks) {
                InputStream in = new FileInputStream(f);
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    close(in);
                }
            }
        } catch (Exception e) {
            autoTrace(TraceLevel.ERROR, TAG, "prepareReportLogFileByTime failed", e);
            // The partly written report stays on disk while null is returned.
            return null;
        } finally {
            close(out);
        }
        return report;
    }

    public static String printTimeStr(long t) {
        return FileTracer.formatTime(t);
    }

    private static void logcat(int level, String tag, String msg, Throwable tr) {
        // A null msg logs as the text "null" instead of throwing.
        String text = String.valueOf(msg);
        if (tr != null) {
            text = text + '\n' + Log.getStackTraceString(tr);
        }
        Log.println(priority(level), tag, text);
    }

    private static int priority(int level) {
        switch (level) {
            case TraceLevel.VERBOSE:
                return Log.VERBOSE;
            case TraceLevel.DEBUG:
                return Log.DEBUG;
            case TraceLevel.WARN:
                return Log.WARN;
            case TraceLevel.ERROR:
                return Log.ERROR;
            case TraceLevel.ASSERT:
                return Log.ASSERT;
            // Any level not listed, including combined bits, logs as INFO.
            default:
                return Log.INFO;
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
