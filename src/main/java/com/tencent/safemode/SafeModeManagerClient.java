/*
 * Counts start-up crashes, per-scene runtime failures, database failures and login failures
 * against limits kept in a config map file, and when a limit is passed writes a tag file and kills
 * the app's processes so that the next start runs in safe mode. When active, construction loads
 * the config (possibly wiping app data after an API-level change), validates the tag file against
 * device id, version name and age, and applies pending wipe flags. At start-up autoClearCache
 * decides which clear, repair and restrict bits the host must act on, and the host answers through
 * autoClearNotify, oneKeyRecoveryNotify or updateNotify, which store the persistent restrictions
 * and one pending report record. Counters and flags live in SafeModePre, and a clock armed after
 * start-up resets the crash count once the app survives the start window. Most operations do
 * nothing while assertMe returns true.
 */
package com.tencent.safemode;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.tencent.base.Global;
import com.tencent.base.debug.TraceLevel;
import com.tencent.base.os.clock.Clock;
import com.tencent.base.os.clock.OnClockListener;
import com.tencent.base.os.clock.SimpleClock;
import com.tencent.base.util.FileUtils;
import com.tencent.base.util.ProcessUtils;
import com.tencent.wns.account.AccountDB;
import com.tencent.wns.account.storage.DBHelper;
import com.tencent.wns.data.AccountInfo;
import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsTracer;
import com.tencent.wns.service.WnsProtect;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// 安全模式管理
public class SafeModeManagerClient implements ISafeMode {

    /**
     * Report keys are stored as the part before "#" in REPORT_RECORD and reach listeners through
     * reportNow; this one is written by updateReport with an empty value.
     */
    private static final String UPDATE_REPORT = "wns.internal.safemode.reinstall";

    /**
     * Written by oneKeyRecoveryReport with an empty value.
     */
    private static final String GHOST_REPORT = "wns.internal.safemode.reset";

    /**
     * Written by loginFailClear, followed by the op codes of the login clear bits.
     */
    private static final String LOGIN_FAIL_CLEAR_REPORT = "wns.internal.safemode.autoClearLogin";

    /**
     * Chosen by autoClearReport when the notified bits lack ENTER_SAFE_MODE.
     */
    private static final String AUTO_CLEAR_REPORT = "wns.internal.safemode.autoclear";

    /**
     * Chosen by autoClearReport when the notified bits include ENTER_SAFE_MODE.
     */
    private static final String AUTO_REPAIR_REPORT = "wns.internal.safemode.repair";

    /**
     * Substring that marks the service process; isWnsProcess, triggerSafeMode and enterNextTime
     * test process names with contains.
     */
    private static final String WNS_SERVICE = ":service";

    /**
     * Written to KEY_PERSIST_TYPE by every loadConfig run.
     */
    public static final String DEFAULT_PERSIST_TYPE_MAP = "map";

    /**
     * When an existing config file holds this type, loadConfig runs the API-level wipe check even
     * though no api level was saved.
     */
    public static final String DEFAULT_PERSIST_TYPE_BUNDLE = "bundle";
    		    
    /**
     * 当前的安全模式管理数据行为，作用于：CONFIG_CRASH_CLEAR_ITEMS,CONFIG_REPAIR_ITEMS
     */
    private static final int DEFAULT_CLEAR_TAG = 1 << 4;

    /**
     * Bit for op code "2"; when set in the login clear bits, loginFailClear deletes the tickets,
     * and it is also used when no login clear item parses.
     */
    private static final int DEFAULT_LOGIN_CLEAR_TAG = 1 << 1;

    private static final int DEFAULT_REPAIR_TAG = 0;

    /**
     * dbFailInc triggers safe mode once the in-memory sum reaches this; for example a count of 3
     * plus 2 gives 5 and triggers.
     */
    public static final int DB_FAIL_THRESHOLD = 5;

    public static final String KEY_PROCESS = "processName";

    public static final String KEY_ENTER_TAG = "enterTag";

    public static final String KEY_DISPLAY_TAG = "displayTag";

    public static final String KEY_SCENE = "scene";

    public static final String KEY_DEVICEID = "deviceID";

    public static final String KEY_RECORD_TIME = "recordTime";

    public static final String KEY_QUA = "qua";

    public static final String KEY_PERSIST_TYPE = "persist-type";

    /**
     * Cached result of isDebugVersion, null until assertMe first needs it with enable off;
     * afterwards the debuggable flag is not read again.
     */
    private Boolean assertMeOpt = null;

    /**
     * Kept in memory only, so each process starts at 0; dbFailInc stores sums below the threshold
     * and leaves the field unchanged when it triggers.
     */
    public int dbFailCount = 0;

    /**
     * Loaded from the ENABLE preference in the constructor and changed by setEnable; when true,
     * assertMe reports active even in a debuggable build.
     */
    private boolean enable = false;

    private static final String TAG = "SafeModeManager";

    private static final String SHOULD_START_WNS = "SHOULD_START_WNS";

    /**
     * Receives restriction bits, report records and exit requests; a synchronized list so
     * addListener may run on any thread.
     */
    private List<SafeModeListener> listeners = Collections.synchronizedList(new ArrayList<SafeModeListener>());
    private boolean isInSafeMode = false;

    public static final String KEY_API_LEVEL = "api-level";

    /**
     * Preference flag read at start by clearAppDataIfNeed: wipe app data but keep the
     * IGNORE_ON_CLEAR_APP entries, then reset the flag.
     */
    public static final String KEY_CLEAR_APP_BUSI_DATA = "clear-app-biz-data";

    /**
     * Preference flag for a wipe that keeps only "lib"; set through setClearAppDataNextStart(val,
     * true).
     */
    public static final String KEY_CLEAR_APP_DATA = "clear-app-data";

    /**
     * Preference flag set by enterNextTime and reset by doClear; while true, autoClearCache
     * returns ENTER_SAFE_MODE whatever the tag file says.
     */
    public static final String ENTER_NOW = "ENTER_NOW";

    /**
     * Display bits saved together with ENTER_NOW and returned by getDisplayBit while that flag is
     * set.
     */
    public static final String ENTER_NOW_BIT = "ENTER_NOW_BIT";

    /**
     * Process-wide cache of the ANDROID_ID setting, filled by getAndroidId on first use.
     */
    public static String androidId = null;

    /**
     * Names kept when loadConfig or clearAppDataIfNeed wipe app data: the ticket database, the
     * account database and "lib".
     */
    private static final String[] IGNORE_ON_CLEAR_APP = {SafeModeManagerClient.WT_LOGIN_TICKET_DB_NAME, DBHelper.DATABASE_NAME, "lib"};

    /**
     * Preference key holding at most one pending "key#value" report; each write replaces the
     * previous record and reportNow removes it before dispatching.
     */
    private static final String REPORT_RECORD = "REPORT_RECORD";

    /**
     * Fallback returned by getUpdateUrl when no non-empty download URL is configured.
     */
    private static final String DEFAULT_UPDATE_URL = "http://m.update.example/l?g=115&g_f=2000000104";

    /**
     * Tag file contents, replaced by readEnterSafeModeTag and written by triggerSafeMode; when
     * init never ran, getEnterTag reads this empty instance and reports false.
     */
    private SafeModeMapFile tagFile = new SafeModeMapFile();

    /**
     * Holds server-pushed limits and item lists and is reloaded from disk by loadConfig; reads
     * fall back to the DEFAULT_CONFIG_* values.
     */
    private SafeModeMapFile configFile = new SafeModeMapFile();

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile SafeModeManagerClient instance;

    /**
     * Tag file name, looked up in internal storage first and external storage second.
     */
    private static final String SAFE_MODE_TAG = "SAFE_MODE_TAG_NEW.safe";

    /**
     * Config file name, always placed in internal storage.
     */
    private static final String SAFE_MODE_CONFIG = "SAFE_MODE_CONFIG.safe";

    /**
     * Preference key behind isEnable and setEnable.
     */
    private static final String ENABLE = "ENABLE";

    /**
     * Preference key for the start-up crash count; saveCrashCount removes it instead of storing 0.
     */
    private static final String CRASH_COUNT = "CRASH_COUNT";

    /**
     * Preference key for the persistent restriction list, op codes each followed by "|" such as
     * "103|104|"; written only by saveLastItems.
     */
    public static final String LAST_REPAIR_ITEMS = "LastRepairItems";

    /**
     * Preference key for consecutive login failures, removed by loginSucc.
     */
    private static final String LOGIN_FAIL_COUNT = "B2_FAIL_COUNT";

    /**
     * Default crash clear items: op code "1", which parses to DEFAULT_CLEAR_TAG.
     */
    private static final String DEFAULT_CONFIG_CRASH_CLEAR_ITEMS = "1";

    /**
     * Default login-fail clear items: op code "2", which parses to DEFAULT_LOGIN_CLEAR_TAG.
     */
    private static final String DEFAULT_CONFIG_LOGIN_FAIL_CLEAR_ITEMS = "2";

    /**
     * Empty, so autoRepairItems yields 0 until the config supplies repair items.
     */
    private static final String DEFAULT_CONFIG_REPAIR_ITEMS = "";

    /**
     * Start window in milliseconds: crashes within 15000 ms of process start or of opTime are
     * counted, and the success check fires after this delay.
     */
    private static final int DEFAULT_CONFIG_START_DURATION = 15000;

    /**
     * Tag file lifetime of 12 h, that is 43,200,000 ms; older tags are cleared when loaded.
     */
    private static final long DEFAULT_CONFIG_TAG_FILE_EXPIRE_TIME = 12 * 60 * 60 * 1000;

    /**
     * Fallback returned by getChannelId when the package's versionName cannot be read.
     */
    private static final String default_channelId = "RDM_T";

    /**
     * Default per-scene limit for runtimeFailInc: the fourth counted event of one scene triggers
     * safe mode.
     */
    public static final int DEFAULT_CONFIG_NORMAL_CRASH_MAX = 3;

    /**
     * Default start-up crash limit: autoClearCache auto-clears when the count equals 5, and
     * crashInc triggers safe mode when it reaches 6.
     */
    public static final int DEFAULT_CONFIG_CRASH_MAX = 5;

    /**
     * Default returned by getRestartDurationThreshold; updateSetting also writes 0 when the key is
     * absent.
     */
    public static final int DEFAULT_CONFIG_RESTART_DURATION_THRESHOLD = 0;

    /**
     * Default returned by getRestartMaxTimes when no value is configured.
     */
    public static final int DEFAULT_CONFIG_RESTART_MAX_TIMES = 100;

    /**
     * Default login failure limit: with 3, the fourth failure kills every app process and the
     * fifth triggers safe mode.
     */
    public static final int DEFAULT_CONFIG_LOGIN_FAIL_MAX = 3;

    /**
     * Default API level at which loadConfig wipes data for installs whose saved level is lower.
     */
    public static final int DEFAULT_CONFIG_API_LEVEL_DELETE = 20;

    /**
     * Sentinel meaning that no api level has been saved in the config file yet.
     */
    public static final int DEFAULT_API_LEVEL_NON_EXIST = -1;

    /**
     * Config keys from here on are read from the SafeModeSetting sub-map by updateCfg and stored
     * in configFile under the same names.
     */
    public static final String CONFIG_CRASH_CLEAR_ITEMS = "CrashClearItems";

    /**
     * Stored in milliseconds; updateCfg multiplies the incoming seconds by 1000.
     */
    public static final String CONFIG_START_DURATION = "StartDuration";

    public static final String CONFIG_LOGIN_FAIL_MAX = "LoginFailMax";

    public static final String CONFIG_LOGIN_FAIL_CLEAR_ITEMS = "LoginFailClearItems";

    /**
     * Parsed by autoRepairItems and added to the bits when safe mode is entered.
     */
    public static final String CONFIG_REPAIR_ITEMS = "RepairItems";

    public static final String CONFIG_DOWNLOAD_URL = "DownloadURL";

    /**
     * Top-level key of the map passed to updateCfg; any other top-level keys are ignored.
     */
    public static final String CONFIG_SAFE_MODE_SETTING = "SafeModeSetting";

    /**
     * When updated in the main process, parsed and sent straight to listeners through
     * notifyRestrict.
     */
    public static final String CONFIG_PUSH_ITEMS = "PushItems";

    public static final String CONFIG_CRASH_MAX = "CrashMax";

    public static final String CONFIG_RESTART_DURATION_THRESHOLD = "RestartDurationThreShold";

    public static final String CONFIG_RESTART_MAX_TIMES = "RestartMaxTimes";

    public static final String CONFIG_API_LEVEL_DELETE = "ApiLevelDelete";

    /**
     * Stored in milliseconds, converted from seconds by updateCfg.
     */
    public static final String CONFIG_TAG_FILE_EXPIRE_TIME = "TagFileExpireTime";

    public static final String CONFIG_NORMAL_CRASH_MAX = "NormalCrashMax";

    /**
     * Database name of the login ticket store; clearLoginData deletes it and its -journal file,
     * and app data wipes keep it.
     */
    private static final String WT_LOGIN_TICKET_DB_NAME = "tk_file";

    /**
     * Absolute path of that database, resolved on first use by clearLoginData.
     */
    private static String WT_LOGIN_TICKET_PATH = null;

    /**
     * Taken from Global at class load and replaceable through setContext; a null context makes
     * assertMe report inactive.
     */
    private static Context mContext = Global.getContext();

    /**
     * Cached versionName from getChannelId; empty means it has not been read yet.
     */
    private static String QUA = "";

    /**
     * Process start time captured by the constructor and used by the two-argument crashInc.
     */
    private long startTime;

    /**
     * Time at which safeModeSuccCheck armed its clock, -1 before that; crashInc also counts
     * crashes within the start window after this time.
     */
    private long opTime = -1;

    /**
     * Pending success-check clock; crash handlers cancel it, and a firing clock that no longer
     * equals this field is ignored.
     */
    private SimpleClock clock;

    /**
     * Result of the first autoClearCache call in this process, returned unchanged by later calls.
     */
    private Integer autoClear = null;

    /**
     * Created by the first addCrashCountListener; null means no listener has ever been added.
     */
    private Set<CrashCountListener> crashCountListeners;

    /**
     * ENABLE is read first because assertMe depends on it; init runs only when active, so an
     * inactive process keeps the empty tag and config files, and any throwable is logged so
     * getInstance does not fail.
     */
    private SafeModeManagerClient() {
        startTime = System.currentTimeMillis();
        try {
            if (mContext != null) {
                enable = SafeModePre.getBoolean(ENABLE, false);
            }

            if (!assertMe()) {
                init();
            }
        } catch (Throwable re) {
            SafeModeLog.trace(TraceLevel.ERROR, TAG, "", re);
        }
    }

    /**
     * Double-checked locking: the synchronized block is entered only while no instance exists yet.
     */
    public static SafeModeManagerClient getInstance() {
        if (instance == null) {
            synchronized (SafeModeManagerClient.class) {
                if (instance == null) {
                    instance = new SafeModeManagerClient();
                }
            }
        }
        return instance;
    }

    /**
     * loadConfig must run first because readEnterSafeModeTag reads the tag expiry time from
     * configFile.
     */
    private void init() {
        loadConfig();
        readEnterSafeModeTag();
        clearAppDataIfNeed();
    }

    private void loadConfig() {
        // 上次记录的 api-level 低于配置的删除阈值，且当前系统已达到该阈值时，清除应用数据
        File f = getInternalFile(SAFE_MODE_CONFIG);
        configFile = new SafeModeMapFile(f == null ? null : f.getPath());
        int  savedApi = configFile.getInt(KEY_API_LEVEL, DEFAULT_API_LEVEL_NON_EXIST);
        String  cfgType = configFile.getString(KEY_PERSIST_TYPE, DEFAULT_PERSIST_TYPE_MAP);
        // Skipped on a first run, where no api level is saved and the type defaults to map.
        // Example: saved 19, configured 20 and device 21 wipes the data; a saved 21 does not.
        if (savedApi != DEFAULT_API_LEVEL_NON_EXIST || cfgType.equals(DEFAULT_PERSIST_TYPE_BUNDLE)) {
            int cfgApi = configFile.getInt(CONFIG_API_LEVEL_DELETE, DEFAULT_CONFIG_API_LEVEL_DELETE);
            if (savedApi < cfgApi && cfgApi <= Build.VERSION.SDK_INT) {
                
                SafeModeLog.trace(TraceLevel.INFO, TAG, "cleaning all app data cfgApi=" + cfgApi + " savedApi=" + savedApi + ", cfgType=" + cfgType, null);
                SafeModeOp.cleanApplicationData(mContext, IGNORE_ON_CLEAR_APP);
            }
        }

        // The current level and type are written on every start, so the wipe happens only once
        // when the device crosses the configured level.
        configFile.putInt(KEY_API_LEVEL, Build.VERSION.SDK_INT);
        configFile.putString(KEY_PERSIST_TYPE, DEFAULT_PERSIST_TYPE_MAP);
        configFile.commit();

    }

    /**
     * Ignored once the enter tag is set or the count has reached the threshold. Example: count 3
     * with c=2 gives 5, which logs package info and triggers safe mode without storing the sum;
     * count 1 with c=2 stores 3.
     */
    public void dbFailInc(int c, int thresh) {
        if (!assertMe()) {
            boolean isInSafe = getEnterTag();
            SafeModeLog.trace(TraceLevel.INFO, TAG, "db fail inc=" + c + ",thresh=" + thresh + ",count=" + dbFailCount + ",is in safe=" + isInSafe, null);
            int count = dbFailCount;
            if (!isInSafe && count < DB_FAIL_THRESHOLD) {
                count += c;
                if (count >= DB_FAIL_THRESHOLD) {
                    dbFailCollectInfo();
                    triggerSafeMode(7, SafeModeConst.SafeModeScene.DB_FAIL);
                } else {
                    dbFailCount = count;
                }
            }
        }
    }

    /**
     * Counts events per scene in SafeModePre under the scene's name, after cancelling the success
     * clock. Example with max 3: stored counts go 1, 2, 3; the fourth event stores 4, is clamped
     * back to 3 and triggers safe mode, so every later event triggers again. The result is 0 on
     * every path.
     */
    public int runtimeFailInc(SafeModeConst.SafeModeScene scene) {
        if (!assertMe()) {
            if (clock != null) {
                SimpleClock.cancel(clock);
            }

            String event = scene.name();
            SafeModeLog.trace(TraceLevel.INFO, TAG, event + " event happen ", null);

            int eventCount = SafeModePre.getInt(event, 0);
            int max = configFile.getInt(CONFIG_NORMAL_CRASH_MAX, DEFAULT_CONFIG_NORMAL_CRASH_MAX);
            SafeModeLog.trace(TraceLevel.INFO, TAG, "event inc,eventCount=" + eventCount + ",config_max=" + max, null);
            // The count is written and then read back, so the comparison uses the persisted value.
            SafeModePre.putInt(event, eventCount + 1).commit();
            eventCount = SafeModePre.getInt(event, 0);
            if (eventCount >= (max + 1)) {
                SafeModePre.putInt(event, max).commit();
                triggerSafeMode(7, SafeModeConst.SafeModeScene.NORMAL_CRASH);
            }
        }
        return 0;
    }

    /**
     * Removes the persisted counter of one scene, so its count starts again from 0.
     */
    public void clearRuntimeFailCount(SafeModeConst.SafeModeScene scene) {
        if (!assertMe()) {
            String event = scene.name();
            SafeModePre.remove(event).commit();
            SafeModeLog.trace(TraceLevel.INFO, TAG, event + "  count removed ", null);
        }
    }

    /**
     * Resets only the in-memory database failure counter; nothing persisted is touched.
     */
    public void clearDbFailCount() {
        dbFailCount = 0;
    }

    /**
     * Deletes the tag in internal and external storage, since getFilePath may have chosen either;
     * failures are logged, not thrown.
     */
    private void deleteTagFile() {
        try {
            File internalStorage = getInternalFile(SAFE_MODE_TAG);
            FileUtils.deleteFile(internalStorage);
            File externalStorage = getExternalFile(SAFE_MODE_TAG);
            FileUtils.deleteFile(externalStorage);
            SafeModeLog.trace(TraceLevel.INFO, TAG, SAFE_MODE_TAG + "  deleted ", null);
        } catch (Exception e) {
            SafeModeLog.trace(TraceLevel.ERROR, TAG, SAFE_MODE_TAG + "  delete failed ", e);
        }
    }

    /**
     * 读取SAFE_MODE_TAG_NEW.safe文件
     */
    private void readEnterSafeModeTag() {
        // Internal storage is preferred; external storage is used only when the files directory is
        // unusable.
        File file = getFilePath(SAFE_MODE_TAG);
        if (file != null) {
            String hisDeviceId;
            tagFile = new SafeModeMapFile(file.getPath());
            // Each check below clears and commits the tag file when it fails, so a tag written on
            // another device, by another version or too long ago never starts safe mode.
            if (!tagFile.isEmpty()) {
                SafeModeLog.trace(TraceLevel.VERBOSE, TAG, "tag: " + printAllTag(), null);

                hisDeviceId = tagFile.getString(KEY_DEVICEID, "");
                if (TextUtils.isEmpty(hisDeviceId)) {
                    SafeModeLog.trace(TraceLevel.WARN, TAG, "no device id , clear tag file", null);
                    tagFile.clear().commit();
                } else {
                    String deviceId = getAndroidId();
                    // A null current id skips the comparison and keeps the tag.
                    if (deviceId != null && !deviceId.equals(hisDeviceId)) {
                        SafeModeLog.trace(TraceLevel.WARN, TAG, " device id not match, clear tag file", null);
                        tagFile.clear().commit();
                    } else {
                        String hisQua = tagFile.getString(KEY_QUA, "");
                        if (TextUtils.isEmpty(hisQua)) {
                            SafeModeLog.trace(TraceLevel.WARN, TAG, "no qua , clear tag file", null);
                            tagFile.clear().commit();
                        } else {
                            String qua = getChannelId(mContext);
                            // Compared with the versionName, or its fallback, that triggerSafeMode
                            // recorded.
                            if (qua != null && !qua.equals(hisQua)) {
                                SafeModeLog.trace(TraceLevel.WARN, TAG, "qua not match , clear tag file", null);
                                tagFile.clear().commit();
                            } else {
                                long time = tagFile.getLong(KEY_RECORD_TIME, 0);
                                long expireTime = configFile.getLong(CONFIG_TAG_FILE_EXPIRE_TIME, DEFAULT_CONFIG_TAG_FILE_EXPIRE_TIME);
                                // A missing time of 0 counts as expired. Example with the default
                                // 43,200,000 ms: a tag written 13 h ago is cleared, one written 1
                                // h ago is kept.
                                if (time == 0 || System.currentTimeMillis() - time >= expireTime) {
                                    SafeModeLog.trace(TraceLevel.WARN, TAG, "tag file expired, clear tag file", null);
                                    tagFile.clear().commit();
                                } else {
                                    // The logger is initialised only when a valid tag carries the
                                    // enter flag.
                                    if (getEnterTag()) {
                                        SafeModeLog.initLogger(mContext);
                                    }
                                    SafeModeLog.trace(TraceLevel.WARN, TAG, "valid tag file loaded", null);
                                    if (getEnterTag()) {
                                        String processName = tagFile.getString(KEY_PROCESS, "");
                                        // When a different process wrote the tag, counters are
                                        // reset through SafeModePre.removeAllExceptTag.
                                        if (!processName.equals(ProcessUtils.myProcessName(mContext))) {
                                            removeAllCounter();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Unusable storage leaves an empty tag, so getEnterTag reports false.
            this.tagFile = new SafeModeMapFile();
        }
    }

    private void removeAllCounter() {
        SafeModePre.removeAllExceptTag();
    }

    /**
     * Diagnostics only: when SafeModeLog is enabled it logs install, update and data directory
     * times; any exception is logged.
     */
    private void dbFailCollectInfo() {
        if (SafeModeLog.enable) {
            try {
                PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                long firstInstallTime = 0;
                long applastUpdateTime = 0;
                // Gingerbread and later report install and update times in PackageInfo; older
                // systems use the APK file's modification time and leave firstInstallTime at 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    firstInstallTime = info.firstInstallTime;
                    applastUpdateTime = info.lastUpdateTime;
                } else {
                    applastUpdateTime = apkUpdateTime(mContext.getPackageManager(), mContext.getPackageName());
                }

                SafeModeLog.trace(TraceLevel.INFO, TAG, "application firstInstallTime=" + firstInstallTime + ", lastUpdateTime=" + applastUpdateTime + ", now =" + System.currentTimeMillis(), null);
                String dataDir = "/data/data";
                File f = new File(dataDir + File.separator + mContext.getPackageName());
                long lastModifyTime = f.lastModified();
                SafeModeLog.trace(TraceLevel.INFO, TAG, dataDir + File.separator + mContext.getPackageName() + "   lastModified Time=" + lastModifyTime, null);
            } catch (Exception e) {
                SafeModeLog.trace(TraceLevel.ERROR, TAG, "collect info failed", e);
            }
        }
    }

    /**
     * Returns the APK's modification time, or 0 when the package is not found or the file does not
     * exist.
     */
    private long apkUpdateTime(PackageManager packageManager, String packageName) {
        long re = 0;
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            File apkFile = new File(info.sourceDir);
            if (apkFile.exists()) {
                re = apkFile.lastModified();
            }
        } catch (PackageManager.NameNotFoundException e) {
            //异常时会返回0
        }
        return re;
    }

    /**
     * Reads ANDROID_ID once and caches it statically; a null result is not cached, so the setting
     * is read again on the next call.
     */
    private String getAndroidId() {
        String deviceId;
        if (androidId != null) {
            deviceId = androidId;
        } else {
            androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = androidId;
        }

        return deviceId;
    }

    /**
     * Skipped while the enter tag is set; passes the current crash count as lastCount so the clock
     * can tell whether any crash was counted during the window.
     */
    public void beginStartCheck() {
        if (!assertMe() && !getEnterTag()) {
            int lastCount = SafeModePre.getInt(CRASH_COUNT, 0);
            safeModeSuccCheck("", lastCount, 0);
        }
    }

    public void addListener(SafeModeListener listener) {
        listeners.add(listener);
    }

    /**
     * True when the app is built debuggable; any exception yields false.
     */
    private boolean isDebugVersion() {
        boolean d = false;
        try {
            ApplicationInfo info = mContext.getApplicationInfo();
            if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                d = true;
            }
        } catch (Exception e) {

        }
        return d;
    }

    /**
     * True means the manager must do nothing: no context, or ENABLE off in a debuggable build.
     * With ENABLE on, the debug check is skipped, so setEnable(true) takes effect at once.
     */
    private boolean assertMe() {
        boolean  re;
        if (mContext == null) {
            re = true;
        } else {
            if (enable) {
                SafeModeLog.trace(TraceLevel.DEBUG, TAG, "assertMe,safe mode opened", null);
                re = false;
            } else {
                if (assertMeOpt == null) {
                    boolean isdebug = isDebugVersion();
                    SafeModeLog.trace(TraceLevel.INFO, TAG, "assertMe=" + isdebug, null);
                    assertMeOpt = isdebug;
                    SafeModeLog.trace(TraceLevel.DEBUG, TAG, "assertMe,is rdm or debug =" + isdebug, null);
                }
                re = assertMeOpt;
            }
        }

        return re;
    }

    /**
     * Returns the cached versionName, otherwise reads and caches it; without a context or when the
     * lookup fails it returns default_channelId without caching it.
     */
    public static String getChannelId(Context c) {
        String re;
        if (!TextUtils.isEmpty(QUA)) {
            re = QUA;
        } else {
            if (c != null) {
                try {
                    QUA = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
                    return QUA;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            re = default_channelId;
        }
        return re;
    }

    /**
     * Exact match: with max 3 only a count of 3 clears; counts of 4 and 5 are handled by
     * loginFailInc.
     */
    private boolean needLoginFailClear() {
        int count = SafeModePre.getInt(LOGIN_FAIL_COUNT, 0);
        int max = configFile.getInt(CONFIG_LOGIN_FAIL_MAX, DEFAULT_CONFIG_LOGIN_FAIL_MAX);
        return  (count == max);
    }

    /**
     * Clears login data when failures have reached the limit exactly, and records a
     * LOGIN_FAIL_CLEAR_REPORT for the next reportNow.
     */
    public void loginFailClear() {
        if (!assertMe() && needLoginFailClear()) {
            SafeModeLog.trace(TraceLevel.INFO, TAG, "loginFailClear now", null);
            int clearTag = loginClearCacheItems();
            // Zero means no configured item parsed, so the default ticket-clear bit is used.
            // Example: configured "3" gives CLEAR_COVER_CACHE only, keeps the tickets and records
            // "3|".
            if (clearTag == 0) {
                clearTag = DEFAULT_LOGIN_CLEAR_TAG;
            }

            if ((clearTag & DEFAULT_LOGIN_CLEAR_TAG) == DEFAULT_LOGIN_CLEAR_TAG) {
                clearLoginData();
            }

            String value;
            value = formatReportString(clearTag);
            // No record is written when none of the bits has an op code.
            if (value.length() != 0) {
                SafeModePre.putString(REPORT_RECORD, LOGIN_FAIL_CLEAR_REPORT + "#" + value).commit();
            }
        }
    }

    /**
     * Deletes each account's local ticket plus the ticket database and its journal; the database
     * path is the same on each pass, and an exception ends the loop and is logged.
     */
    private void clearLoginData() {
        try {
            List<AccountInfo> list = AccountDB.getAccountList();
            if (list != null) {
                for (AccountInfo account : list) {
                    AccountDB.deleteLocalTicket(account.getNameAccount());
                    if (WT_LOGIN_TICKET_PATH == null) {
                        WT_LOGIN_TICKET_PATH = mContext.getDatabasePath(WT_LOGIN_TICKET_DB_NAME).getPath();
                    }
                    File ticketFile = new File(WT_LOGIN_TICKET_PATH);
                    FileUtils.deleteFile(ticketFile);
                    File journalFile = new File(WT_LOGIN_TICKET_PATH + "-journal");
                    FileUtils.deleteFile(journalFile);
                }
            }
        } catch (Exception e) {
            SafeModeLog.trace(TraceLevel.ERROR, TAG, "clear login data failed", e);
        }

    }

    /**
     * Counts a crash toward the start-up limit only when it falls in the start window after
     * process start or after opTime. Example with a 15000 ms window: start at 1000 and crash at
     * 14000 gives 13000, which counts; a crash at 20000 counts only if opTime lies within 15000 ms
     * before it. With max 5 the count reaching 6 is clamped to 5 and triggers safe mode with a
     * scene taken from the crash type. The result is always 0.
     */
    @Override
    public int crashInc(long startTime, long crashTime, SafeModeConst.CrashType crashType) {
        if (!assertMe()) {
            // Cancelling the clock keeps the window's success check from later resetting a count
            // this crash raised.
            if (clock != null) {
                SimpleClock.cancel(clock);
            }

            long interval = configFile.getLong(CONFIG_START_DURATION, DEFAULT_CONFIG_START_DURATION);
            long crashInterval = crashTime - startTime;
            SafeModeLog.trace(TraceLevel.INFO, TAG, "event happen time  from start =" + crashInterval, null);

            int eventCount = SafeModePre.getInt(CRASH_COUNT, 0);
            int max = configFile.getInt(CONFIG_CRASH_MAX, DEFAULT_CONFIG_CRASH_MAX);
            SafeModeLog.trace(TraceLevel.INFO, TAG, "event inc,eventCount=" + eventCount + ",config_max=" + max, null);

            if (crashTime - startTime <= interval) {
                SafeModeLog.trace(TraceLevel.INFO, TAG, "event time is in " + interval + " ms since start  by startTime, so count inc", null);
                saveCrashCount(eventCount + 1);
            } else if (opTime != -1 && crashTime - opTime <= interval) {
                SafeModeLog.trace(TraceLevel.INFO, TAG, "event time is in " + interval + " ms since start  by opTime, so count inc", null);
                saveCrashCount(eventCount + 1);
            }

            // Read back after saving, so the check sees the persisted value even when this crash
            // was not counted.
            eventCount = SafeModePre.getInt(CRASH_COUNT, 0);
            if (eventCount >= (max + 1)) {
                SafeModeConst.SafeModeScene scene;
                switch (crashType) {
                    case JAVA_CRASH:
                        scene = SafeModeConst.SafeModeScene.START_CRASH_JAVA;
                        break;

                    case NATIVE_CRASH:
                        scene = SafeModeConst.SafeModeScene.START_CRASH_NATIVE;
                        break;

                    default:
                        scene = SafeModeConst.SafeModeScene.UNKNOWN;
                }

                // The stored count is set back to max before triggerSafeMode kills the processes.
                saveCrashCount(max);
                triggerSafeMode(7, scene);
            }
        }

        return 0;
    }

    /**
     * Removing the key for 0 keeps reads at their 0 default; listeners hear only of actual
     * changes.
     */
    private void saveCrashCount(int crashCount) {
        int oldValue = SafeModePre.getInt(CRASH_COUNT, 0);
        int newValue = crashCount;
        if (crashCount == 0) {
            SafeModePre.remove(CRASH_COUNT).commit();
        } else {
            SafeModePre.putInt(CRASH_COUNT, crashCount).commit();
        }

        notifyCrashCountListener(oldValue, newValue);
    }

    /**
     * Uses the process start time captured by the constructor.
     */
    @Override
    public int crashInc(long crashTime, SafeModeConst.CrashType type) {
        return assertMe() ? 0 : crashInc(startTime, crashTime, type);
    }

    /**
     * Flag set by enterNextTime in a non-service process.
     */
    private boolean enterNow() {
        return SafeModePre.getBoolean(ENTER_NOW, false);
    }

    /**
     * Returns 0 when inactive, the saved ENTER_NOW_BIT while ENTER_NOW is set, the tag's display
     * bits when the enter tag is set, and -1 otherwise; a tag without display bits yields
     * 0xffffffffL cast to int, which is also -1.
     */
    public int getDisplayBit() {
        int bit = -1;
        if (assertMe()) {
            bit = 0;
        } else if (enterNow()) {
            bit = SafeModePre.getInt(ENTER_NOW_BIT, -1);
        } else if (getEnterTag()) {
            bit = (int) tagFile.getLong(KEY_DISPLAY_TAG, 0xffffffffL);
        }

        return bit;
    }

    /**
     * Sets ENTER_NOW and its bits only outside the service process; a bit of 0 or a null process
     * name does nothing.
     */
    public void enterNextTime(int bit) {
        if (bit != 0) {
            try {
                String processName = ProcessUtils.myProcessName(mContext);
                if (processName != null && !processName.contains(WNS_SERVICE)) {
                    SafeModePre.putBoolean(ENTER_NOW, true).commit();
                    SafeModePre.putInt(ENTER_NOW_BIT, bit).commit();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Resets ENTER_NOW and its bits; the success clock also calls this.
     */
    public void doClear() {
        SafeModePre.putBoolean(ENTER_NOW, false).commit();
        SafeModePre.putInt(ENTER_NOW_BIT, 0).commit();
    }

    /**
     * Computes, once per process, the bits the caller must act on at start-up, and caches them in
     * autoClear. Stored restrictions come first, then one of three paths: the crash-count auto
     * clear (not entering, main process, count equal to CrashMax), ENTER_SAFE_MODE from ENTER_NOW,
     * or the tag's entering bits. The success clock is armed only when safe mode is not entered.
     */
    public int autoClearCache() {
        int re = 0;
        if (!assertMe()) {
            if (autoClear != null) {
                re = autoClear;
            } else {
                re |= latestItems();
                SafeModeLog.trace(TraceLevel.INFO, TAG, "safe mode last operation =" + Integer.toBinaryString(re), null);
                boolean enterNow = enterNow();
                SafeModeLog.trace(TraceLevel.INFO, TAG, "enterTag=" + getEnterTag() + ", enterNow=" + enterNow, null);
                // Example: crash count 5 with CrashMax 5 and the default items "1" adds
                // DEFAULT_CLEAR_TAG (1 << 4) to any stored restriction bits.
                if (!enterNow && !getEnterTag()) {
                    if (ProcessUtils.isMainProcess(mContext)) {
                        int count = SafeModePre.getInt(CRASH_COUNT, 0);
                        int max = configFile.getInt(CONFIG_CRASH_MAX, DEFAULT_CONFIG_CRASH_MAX);
                        if (count == max) {
                            SafeModeLog.trace(TraceLevel.INFO, TAG, "crash event count==max,need auto clear ", null);
                            re |= autoClearCacheItems();
                            // Falls back to the clear bit when no item parsed and no restriction
                            // is stored.
                            if (re == 0) {
                                re |= DEFAULT_CLEAR_TAG;
                            }
                        }
                    }
                } else if (enterNow) {
                    // Replaces the stored restriction bits rather than adding to them.
                    re = Const.SafeMode.ENTER_SAFE_MODE;
                } else if (getEnterTag()) {
                    re = enteringSafeMode(re);
                }

                // Any result that enters safe mode also carries the clear bit.
                if ((re & Const.SafeMode.ENTER_SAFE_MODE) == Const.SafeMode.ENTER_SAFE_MODE) {
                    re = re | DEFAULT_CLEAR_TAG | DEFAULT_REPAIR_TAG;
                }

                SafeModeLog.trace(TraceLevel.INFO, TAG, "autoClearCache return =" + Integer.toBinaryString(re), null);
                autoClear = re;
                // The success check runs only on starts that do not enter safe mode.
                if ((re & Const.SafeMode.ENTER_SAFE_MODE) == 0) {
                    beginStartCheck();
                }
            }
        }

        return re;
    }

    /**
     * Builds op codes from bits in a fixed order, each followed by "|"; for example FORBID_FEEDS
     * plus FORBID_PIC gives "103|104|". Bits without an op code are dropped, and 0 gives the empty
     * string.
     */
    private String deParseOp(int bit) {
        String re = "";
        if (bit != 0) {
            if (hasBit(bit, Const.SafeMode.DELETE_FEEDS)) {
                re += "1|";
            }

            if (hasBit(bit, Const.SafeMode.DELETE_TICKET)) {
                re += "2|";
            }

            if (hasBit(bit, Const.SafeMode.CLEAR_COVER_CACHE)) {
                re += "3|";
            }

            if (hasBit(bit, Const.SafeMode.CLEAR_PUSH_BANNER)) {
                re += "4|";
            }

            if (hasBit(bit, Const.SafeMode.FORBID_FEEDS)) {
                re += "103|";
            }

            if (hasBit(bit, Const.SafeMode.FORBID_MINI_VIDEO)) {
                re += "106|";
            }

            if (hasBit(bit, Const.SafeMode.FORBID_PIC)) {
                re += "104|";
            }

            if (hasBit(bit, Const.SafeMode.FORBID_WATERMARK_CAMERA)) {
                re += "105|";
            }

            if (hasBit(bit, Const.SafeMode.ENABLE_FEEDS)) {
                re += "203|";
            }

            if (hasBit(bit, Const.SafeMode.ENABLE_MINI_VIDEO)) {
                re += "206|";
            }

            if (hasBit(bit, Const.SafeMode.ENABLE_PIC)) {
                re += "204|";
            }

            if (hasBit(bit, Const.SafeMode.ENABLE_WATERMARK_CAMERA)) {
                re += "205|";
            }

            if (hasBit(bit, Const.SafeMode.FORBID_AD_SPLASH)) {
                re += "107|";
            }

            if (hasBit(bit, Const.SafeMode.CLEAR_AD_SPLASH)) {
                re += "5|";
            }

            if (hasBit(bit, Const.SafeMode.ENABLE_AD_SPLASH)) {
                re += "207|";
            }
        }

        return re;
    }

    /**
     * True when any bit of b is set in value.
     */
    private boolean hasBit(int value, int b) {
        return (value & b) != 0;
    }

    /**
     * ORs in the bit for each recognised op code; unknown codes, empty strings and a null or empty
     * array add nothing. Example: {"103", "x", "5"} gives FORBID_FEEDS | CLEAR_AD_SPLASH.
     */
    private int parseOp(String[] arr) {
        int re = 0;
        if (arr != null && arr.length != 0) {
            int len = arr.length;
            for (int i = 0; i < len; i++) {
                String str = arr[i];
                if ("1".equals(str)) {
                    // 1<<4
                    re = re | DEFAULT_CLEAR_TAG;
                } else if ("2".equals(str)) {
                    // 1<<1
                    re = re | DEFAULT_LOGIN_CLEAR_TAG;
                } else if ("3".equals(str)) {
                    // 1<<7
                    re = re | Const.SafeMode.CLEAR_COVER_CACHE;
                } else if ("4".equals(str)) {
                    // 1<<8
                    re = re | Const.SafeMode.CLEAR_PUSH_BANNER;
                } else if ("203".equals(str)) {
                    // 1<<16
                    re = re | Const.SafeMode.ENABLE_FEEDS;
                } else if ("206".equals(str)) {
                    // 1<<18
                    re = re | Const.SafeMode.ENABLE_MINI_VIDEO;
                } else if ("204".equals(str)) {
                    // 1<<17
                    re = re | Const.SafeMode.ENABLE_PIC;
                } else if ("205".equals(str)) {
                    // 1<<19
                    re = re | Const.SafeMode.ENABLE_WATERMARK_CAMERA;
                } else if ("106".equals(str)) {
                    // 1<<5
                    re = re | Const.SafeMode.FORBID_MINI_VIDEO;
                } else if ("105".equals(str)) {
                    // 1<<6
                    re = re | Const.SafeMode.FORBID_WATERMARK_CAMERA;
                } else if ("103".equals(str)) {
                    // 1<<2
                    re = re | Const.SafeMode.FORBID_FEEDS;
                } else if ("104".equals(str)) {
                    // 1<<3
                    re = re | Const.SafeMode.FORBID_PIC;
                } else if ("107".equals(str)) {
                    // 1<<9
                    re = re | Const.SafeMode.FORBID_AD_SPLASH;
                } else if ("5".equals(str)) {
                    // 1<<10
                    re = re | Const.SafeMode.CLEAR_AD_SPLASH;
                } else if ("207".equals(str)) {
                    // 1<<20
                    re = re | Const.SafeMode.ENABLE_AD_SPLASH;
                }
            }
        }

        return re;
    }

    /**
     * Parses CrashClearItems, "1" by default, into bits; 0 while inactive.
     */
    private int autoClearCacheItems() {
        int re = 0;
        if (assertMe()) {
            re = 0;
        } else {
            String cfg = configFile.getString(CONFIG_CRASH_CLEAR_ITEMS, DEFAULT_CONFIG_CRASH_CLEAR_ITEMS);
            if (cfg != null && cfg.length() > 0) {
                String[] arr = cfg.split("\\|");
                re = parseOp(arr);
            }

            return re;
        }
        return re;
    }

    /**
     * Same parsing for LoginFailClearItems, "2" by default.
     */
    public int loginClearCacheItems() {
        int r = 0;
        if (assertMe()) {
            r = 0;
        } else {
            String items = configFile.getString(CONFIG_LOGIN_FAIL_CLEAR_ITEMS, DEFAULT_CONFIG_LOGIN_FAIL_CLEAR_ITEMS);
            if (items != null && items.length() > 0) {
                String[] arr = items.split("\\|");
                r = parseOp(arr);
            }

            return r;
        }
        return r;
    }

    /**
     * Parses RepairItems, empty by default; this one does not consult assertMe.
     */
    private int autoRepairItems() {
        int re = 0;
        String cfg = configFile.getString(CONFIG_REPAIR_ITEMS, DEFAULT_CONFIG_REPAIR_ITEMS);
        if (cfg != null && cfg.length() > 0) {
            String[] arr = cfg.split("\\|");
            re = parseOp(arr);
        }

        return re;
    }

    /**
     * Parses the stored restriction list; empty storage gives 0.
     */
    private int latestItems() {
        int re = 0;
        String cfg = SafeModePre.getString(LAST_REPAIR_ITEMS, "");
        if (cfg != null && cfg.length() > 0) {
            String[] arr = cfg.split("\\|");
            re = parseOp(arr);
        }

        return re;
    }

    /**
     * Host callback after it has acted on the autoClearCache bits: keeps the restriction bits,
     * ends safe mode when ENTER_SAFE_MODE is set, then records a report for the next reportNow.
     */
    @Override
    public void autoClearNotify(int bit) {
        if (!assertMe()) {
            SafeModeLog.trace(TraceLevel.INFO, TAG, "autoClearNotify received", null);
            saveLastItems(bit);
            if ((bit & Const.SafeMode.ENTER_SAFE_MODE) != 0) {
                afterSafeMode();
            }

            autoClearReport(bit);
        }
    }


    /**
     * Merges new bits into the stored restriction list. An empty list takes the new bits as they
     * are; otherwise the stored bits are the base, a new ENABLE bit removes the matching stored
     * FORBID bit, and a new FORBID bit replaces the stored ENABLE bit, while new ENABLE bits are
     * not themselves kept. Example: stored "103|" with ENABLE_FEEDS stores ""; stored "104|" with
     * FORBID_FEEDS stores "103|104|". Synchronized so two merges cannot lose each other's update.
     */
    private synchronized void saveLastItems(int bit) {
        String value = SafeModePre.getString(LAST_REPAIR_ITEMS, "");
        int commonBits = bit;
        if (value.length() > 0) {
            commonBits = parseOp(value.split("\\|"));
            if (hasBit(commonBits, Const.SafeMode.FORBID_AD_SPLASH) && hasBit(bit, Const.SafeMode.ENABLE_AD_SPLASH)) {
                commonBits &= ~Const.SafeMode.FORBID_AD_SPLASH;
            }

            if (hasBit(commonBits, Const.SafeMode.FORBID_FEEDS) && hasBit(bit, Const.SafeMode.ENABLE_FEEDS)) {
                commonBits &= ~Const.SafeMode.FORBID_FEEDS;
            }

            if (hasBit(commonBits, Const.SafeMode.FORBID_MINI_VIDEO) && hasBit(bit, Const.SafeMode.ENABLE_MINI_VIDEO)) {
                commonBits &= ~Const.SafeMode.FORBID_MINI_VIDEO;
            }

            if (hasBit(commonBits, Const.SafeMode.FORBID_PIC) && hasBit(bit, Const.SafeMode.ENABLE_PIC)) {
                commonBits &= ~Const.SafeMode.FORBID_PIC;
            }

            if (hasBit(commonBits, Const.SafeMode.FORBID_WATERMARK_CAMERA) && hasBit(bit, Const.SafeMode.ENABLE_WATERMARK_CAMERA)) {
                commonBits &= ~Const.SafeMode.FORBID_WATERMARK_CAMERA;
            }

            if (hasBit(bit, Const.SafeMode.FORBID_AD_SPLASH)) {
                commonBits &= ~Const.SafeMode.ENABLE_AD_SPLASH;
                commonBits |= Const.SafeMode.FORBID_AD_SPLASH;
            }

            if (hasBit(bit, Const.SafeMode.FORBID_FEEDS)) {
                commonBits &= ~Const.SafeMode.ENABLE_FEEDS;
                commonBits |= Const.SafeMode.FORBID_FEEDS;
            }

            if (hasBit(bit, Const.SafeMode.FORBID_MINI_VIDEO)) {
                commonBits &= ~Const.SafeMode.ENABLE_MINI_VIDEO;
                commonBits |= Const.SafeMode.FORBID_MINI_VIDEO;
            }

            if (hasBit(bit, Const.SafeMode.FORBID_PIC)) {
                commonBits &= ~Const.SafeMode.ENABLE_PIC;
                commonBits |= Const.SafeMode.FORBID_PIC;
            }

            if (hasBit(bit, Const.SafeMode.FORBID_WATERMARK_CAMERA)) {
                commonBits &= ~Const.SafeMode.ENABLE_WATERMARK_CAMERA;
                commonBits |= Const.SafeMode.FORBID_WATERMARK_CAMERA;
            }
        }

        // One-shot clear and delete actions are dropped so only forbid and enable states persist
        // across starts.
        commonBits &= ~Const.SafeMode.CLEAR_AD_SPLASH;
        commonBits &= ~Const.SafeMode.CLEAR_COVER_CACHE;
        commonBits &= ~Const.SafeMode.CLEAR_PUSH_BANNER;
        commonBits &= ~Const.SafeMode.DELETE_FEEDS;
        commonBits &= ~Const.SafeMode.DELETE_TICKET;
        String save = deParseOp(commonBits);
        SafeModePre.putString(LAST_REPAIR_ITEMS, save).commit();
    }

    /**
     * Ends safe mode: deletes the tag file in both locations and clears WnsProtect.
     */
    private void afterSafeMode() {
        SafeModeLog.trace(TraceLevel.DEBUG, TAG, "afterSafeMode...", null);
        deleteTagFile();
        WnsProtect.clear();
    }

    /**
     * The report key depends on ENTER_SAFE_MODE; the value is the op codes of the bits, and
     * nothing is recorded when there are none.
     */
    private void autoClearReport(int bit) {
        SafeModeLog.trace(TraceLevel.DEBUG, TAG, "autoClearReport ,bit=" + Integer.toBinaryString(bit), null);
        String key;
        if ((bit & Const.SafeMode.ENTER_SAFE_MODE) != 0) {
            key = AUTO_REPAIR_REPORT;
        } else {
            key = AUTO_CLEAR_REPORT;
        }

        String value = formatReportString(bit);
        if (value.length() != 0) {
            SafeModePre.putString(REPORT_RECORD, key + "#" + value).commit();
        }

    }

    private String formatReportString(int bit) {
        return deParseOp(bit);
    }

    /**
     * One-key recovery always ends safe mode and records the reset report with an empty value.
     */
    @Override
    public void oneKeyRecoveryNotify(int bit) {
        if (!assertMe()) {
            SafeModeLog.trace(TraceLevel.DEBUG, TAG, "oneKeyRecoveryNotify received", null);
            saveLastItems(bit);
            afterSafeMode();
            oneKeyRecoveryReport();
        }
    }

    private void oneKeyRecoveryReport() {
        String key = GHOST_REPORT;
        String value = "";
        SafeModePre.putString(REPORT_RECORD, key + "#" + value).commit();
    }

    /**
     * True when the stored list parses to any bit, enable codes included.
     */
    public boolean hasForbidden() {
        int re = latestItems();
        SafeModeLog.trace(TraceLevel.INFO, TAG, "forbidden bit=" + re, null);
        return re != 0;
    }

    /**
     * Turns each stored restriction into its release bit (for example 4 becomes 65536) and
     * notifies the listeners; saving those release bits drops the stored restrictions. The return
     * value reflects whatever is still stored afterwards.
     */
    public boolean clearForbidden() {
        boolean re = false;
        int lastBit = latestItems();
        int bit = 0;
        if (hasBit(lastBit, Const.SafeMode.FORBID_AD_SPLASH)) {
            bit |= Const.SafeMode.ENABLE_AD_SPLASH;
        }

        if (hasBit(lastBit, Const.SafeMode.FORBID_FEEDS)) {
            bit |= Const.SafeMode.ENABLE_FEEDS;
        }

        if (hasBit(lastBit, Const.SafeMode.FORBID_MINI_VIDEO)) {
            bit |= Const.SafeMode.ENABLE_MINI_VIDEO;
        }

        if (hasBit(lastBit, Const.SafeMode.FORBID_PIC)) {
            bit |= Const.SafeMode.ENABLE_PIC;
        }

        if (hasBit(lastBit, Const.SafeMode.FORBID_WATERMARK_CAMERA)) {
            bit |= Const.SafeMode.ENABLE_WATERMARK_CAMERA;
        }

        // notifyRestrict runs before saveLastItems because it filters enable bits against the list
        // that is still stored.
        notifyRestrict(bit);
        saveLastItems(bit);
        // Because enable codes such as "203" also count, true requires the stored list to parse to
        // 0.
        return !hasForbidden();
    }

    /**
     * Ends safe mode and records the reinstall report.
     */
    @Override
    public void updateNotify() {
        if (!assertMe()) {
            SafeModeLog.trace(TraceLevel.DEBUG, TAG, "updateNotify received", null);
            afterSafeMode();
            updateReport();
        }
    }

    private void updateReport() {
        String key = UPDATE_REPORT;
        String value = "";
        SafeModePre.putString(REPORT_RECORD, key + "#" + value).commit();
    }

    /**
     * Delivers the pending report only while active.
     */
    private void appStartedReport(String op, int bit) {
        if (!assertMe()) {
            reportNow();
        }
    }

    /**
     * Records opTime and arms a check after the start window. When it fires, if a crash count
     * existed and no crash raised it meanwhile, the count, the tag file and the ENTER_NOW state
     * are cleared; the pending report is delivered either way. Example: lastCount 2 and count
     * still 2 resets to 0.
     */
    private void safeModeSuccCheck(final String op, final int lastCount, int bit) {
        opTime = System.currentTimeMillis();
        long interval = configFile.getLong(CONFIG_START_DURATION, DEFAULT_CONFIG_START_DURATION);
        final int opTag = bit;
        clock = SimpleClock.set(0, interval, new OnClockListener() {
            @Override
            public boolean onClockArrived(Clock sender) {
                // A clock replaced by a newer safeModeSuccCheck no longer equals the field and is
                // ignored.
                if (sender != clock) {
                    SafeModeLog.trace(TraceLevel.INFO, TAG, "clock arrived but it is expired", null);
                } else {
                    int count = SafeModePre.getInt(CRASH_COUNT, 0);
                    // lastCount 0 means no crash was counted before this start, so there is
                    // nothing to reset.
                    if (lastCount > 0 && count <= lastCount) {
                        SafeModeLog.trace(TraceLevel.INFO, TAG, "safeModeSuccCheck success", null);
                        saveCrashCount(0);
                        deleteTagFile();
                        doClear();
                    }

                    appStartedReport(op, opTag);
                }
                return false;
            }
        });

        SafeModeLog.trace(TraceLevel.INFO, TAG, "clock begin", null);
    }

    /**
     * Drops each ENABLE bit whose feature is not forbidden in the stored list, then passes the
     * rest to every listener. Example: stored "103|" with ENABLE_FEEDS | ENABLE_PIC sends only
     * ENABLE_FEEDS.
     */
    private void notifyRestrict(int bit) {
        SafeModeLog.trace(TraceLevel.INFO, TAG, "config changed ,now do some restrict,bit=" + Integer.toBinaryString(bit), null);
        String lastValue = SafeModePre.getString(LAST_REPAIR_ITEMS, "");
        int lastBit = parseOp(lastValue.split("\\|"));
        if (!hasBit(lastBit, Const.SafeMode.FORBID_AD_SPLASH) && hasBit(bit, Const.SafeMode.ENABLE_AD_SPLASH)) {
            bit &= ~Const.SafeMode.ENABLE_AD_SPLASH;
        }

        if (!hasBit(lastBit, Const.SafeMode.FORBID_FEEDS) && hasBit(bit, Const.SafeMode.ENABLE_FEEDS)) {
            bit &= ~Const.SafeMode.ENABLE_FEEDS;
        }

        if (!hasBit(lastBit, Const.SafeMode.FORBID_MINI_VIDEO) && hasBit(bit, Const.SafeMode.ENABLE_MINI_VIDEO)) {
            bit &= ~Const.SafeMode.ENABLE_MINI_VIDEO;
        }

        if (!hasBit(lastBit, Const.SafeMode.FORBID_PIC) && hasBit(bit, Const.SafeMode.ENABLE_PIC)) {
            bit &= ~Const.SafeMode.ENABLE_PIC;
        }

        if (!hasBit(lastBit, Const.SafeMode.FORBID_WATERMARK_CAMERA) && hasBit(bit, Const.SafeMode.ENABLE_WATERMARK_CAMERA)) {
            bit &= ~Const.SafeMode.ENABLE_WATERMARK_CAMERA;
        }

        SafeModeLog.trace(TraceLevel.INFO, TAG, "config changed ,now do some restrict,real bit=" + Integer.toBinaryString(bit), null);
        for (SafeModeListener listener : listeners) {
            listener.notifyRestrict(bit);
        }
    }

    /**
     * Writes every numeric setting, using the default for any missing key, so an omitted value
     * resets instead of keeping the old one. Item lists change only when present and different;
     * the download URL is written as given, even null. An exception stops the update before
     * commit.
     */
    private void updateSetting(Map<String, Long> longMap, Map<String, String> objMap) {
        long defaultRestartThreshold = 0;
        try {
            if (!assertMe()) {
                SafeModeLog.trace(TraceLevel.INFO, TAG, "config updating", null);
                Long value = longMap.get(CONFIG_CRASH_MAX);
                if (value == null) {
                    value = Long.valueOf(DEFAULT_CONFIG_CRASH_MAX);
                }
                configFile.putInt(CONFIG_CRASH_MAX, value.intValue());

                value = longMap.get(CONFIG_START_DURATION);
                if (value == null) {
                    value = Long.valueOf(DEFAULT_CONFIG_START_DURATION);
                }
                configFile.putLong(CONFIG_START_DURATION, value);

                value = longMap.get(CONFIG_RESTART_DURATION_THRESHOLD);
                if (value == null) {
                    value = defaultRestartThreshold;
                }
                configFile.putLong(CONFIG_RESTART_DURATION_THRESHOLD, value);

                value = longMap.get(CONFIG_RESTART_MAX_TIMES);
                if (value == null) {
                    value = Long.valueOf(DEFAULT_CONFIG_RESTART_MAX_TIMES);
                }
                configFile.putLong(CONFIG_RESTART_MAX_TIMES, value);

                value = longMap.get(CONFIG_NORMAL_CRASH_MAX);
                if (value == null) {
                    value = Long.valueOf(DEFAULT_CONFIG_NORMAL_CRASH_MAX);
                }
                configFile.putInt(CONFIG_NORMAL_CRASH_MAX, value.intValue());

                value = longMap.get(CONFIG_LOGIN_FAIL_MAX);
                if (value == null) {
                    value = Long.valueOf(DEFAULT_CONFIG_LOGIN_FAIL_MAX);
                }
                configFile.putInt(CONFIG_LOGIN_FAIL_MAX, value.intValue());

                value = longMap.get(CONFIG_API_LEVEL_DELETE);
                if (value == null) {
                    value = Long.valueOf(DEFAULT_CONFIG_API_LEVEL_DELETE);
                }
                configFile.putInt(CONFIG_API_LEVEL_DELETE, value.intValue());

                value = longMap.get(CONFIG_TAG_FILE_EXPIRE_TIME);
                if (value == null) {
                    value = DEFAULT_CONFIG_TAG_FILE_EXPIRE_TIME;
                }
                configFile.putLong(CONFIG_TAG_FILE_EXPIRE_TIME, value);

                String crashClearItems = objMap.get(CONFIG_CRASH_CLEAR_ITEMS);
                if (crashClearItems != null) {
                    String orig = configFile.getString(CONFIG_CRASH_CLEAR_ITEMS, "");
                    if (!crashClearItems.equals(orig)) {
                        SafeModeLog.trace(TraceLevel.INFO, TAG, "crash_clear_items change from " + orig + " to " + crashClearItems, null);
                        configFile.putString(CONFIG_CRASH_CLEAR_ITEMS, crashClearItems);
                    }
                }

                String repairItems = objMap.get(CONFIG_REPAIR_ITEMS);
                if (repairItems != null) {
                    String orig = configFile.getString(CONFIG_REPAIR_ITEMS, "");
                    if (!repairItems.equals(orig)) {
                        SafeModeLog.trace(TraceLevel.INFO, TAG, "repair_items change from " + orig + " to " + repairItems, null);
                        configFile.putString(CONFIG_REPAIR_ITEMS, repairItems);
                    }
                }

                String downloadUrl = objMap.get(CONFIG_DOWNLOAD_URL);
                configFile.putString(CONFIG_DOWNLOAD_URL, downloadUrl);

                String loginFailClearItems = objMap.get(CONFIG_LOGIN_FAIL_CLEAR_ITEMS);
                if (loginFailClearItems == null) {
                    // An empty list makes loginClearCacheItems return 0, so loginFailClear falls
                    // back to DEFAULT_LOGIN_CLEAR_TAG.
                    loginFailClearItems = "";
                }
                configFile.putString(CONFIG_LOGIN_FAIL_CLEAR_ITEMS, loginFailClearItems);

                String pushItems = objMap.get(CONFIG_PUSH_ITEMS);
                // Push items apply only in the main process, where they go straight to listeners;
                // the old value from SafeModePre is read for logging only.
                if (pushItems != null && ProcessUtils.isMainProcess(mContext)) {
                    String oldPush = SafeModePre.getString(CONFIG_PUSH_ITEMS, "");
                    SafeModeLog.trace(TraceLevel.INFO, TAG, "PUSH_ITEMS change from " + oldPush + " to " + pushItems, null);
                    configFile.putString(CONFIG_PUSH_ITEMS, pushItems);
                    int re = parseOp(pushItems.split("\\|"));
                    notifyRestrict(re);
                }

                configFile.commit();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Returns "" while inactive, otherwise the configured URL, or the default when it is missing
     * or empty.
     */
    @Override
    public String getUpdateUrl() {
        String url;
        if (assertMe()) {
            url = "";
        } else {
            url = configFile.getString(CONFIG_DOWNLOAD_URL, DEFAULT_UPDATE_URL);
            if (url != null && url.length() != 0) {

            } else {
               url = DEFAULT_UPDATE_URL;
            }
        }

        return url;
    }

    /**
     * Delivers the pending record only in the main process; the record is removed before dispatch,
     * and synchronization keeps two threads from sending it twice.
     */
    private synchronized void reportNow() {
        if (ProcessUtils.isMainProcess(mContext)) {
            String record = SafeModePre.getString(REPORT_RECORD, "");
            if (record.length() > 0) {
                SafeModeLog.trace(TraceLevel.DEBUG, TAG, "report to mm ,record=" + record, null);
                SafeModePre.remove(REPORT_RECORD).commit();
                // Records are "key#value"; the limit keeps an empty value (update, one-key recovery).
                String[] arr = record.split("#", -1);
                // A record without "#" is dropped, since it was already removed.
                if (arr.length >= 2) {
                    for (SafeModeListener listener : listeners) {
                        listener.reportToMM(arr[0], arr[1]);
                    }
                }
            }
        }
    }

    /**
     * Adds ENTER_SAFE_MODE and the crash-clear and repair items to the given bits, and the clear
     * bit when nothing else results. Example: no stored items and items "1" give ENTER_SAFE_MODE |
     * DEFAULT_CLEAR_TAG.
     */
    private int enteringSafeMode(int bit) {
        int re = bit | Const.SafeMode.ENTER_SAFE_MODE | autoClearCacheItems() | autoRepairItems();
        if ((re & ~Const.SafeMode.ENTER_SAFE_MODE) == 0) {
            re |= DEFAULT_CLEAR_TAG | DEFAULT_REPAIR_TAG;
        }

        return re;
    }

    /**
     * Example with max 3: failures 1 to 3 only count, and the third makes loginFailClear
     * applicable; the fourth kills every app process; the fifth resets the count to 3 and triggers
     * safe mode.
     */
    public void loginFailInc() {
        if (!assertMe()) {
            int count = SafeModePre.getInt(LOGIN_FAIL_COUNT, 0) + 1;
            SafeModePre.putInt(LOGIN_FAIL_COUNT, count).commit();
            int max = configFile.getInt(CONFIG_LOGIN_FAIL_MAX, DEFAULT_CONFIG_LOGIN_FAIL_MAX);
            if (count > (max + 1)) {
                WnsTracer.autoTrace(TraceLevel.INFO, TAG, "login fail limited count=" + count + ", entering safemode", null);
                SafeModePre.putInt(LOGIN_FAIL_COUNT, max).commit();
                triggerSafeMode(7, SafeModeConst.SafeModeScene.LOGIN_FAIL);
            } else if (count == (max + 1)) {
                SafeModeLog.trace(TraceLevel.INFO, TAG, "login fail limited count=" + count + ", suicide now", null);
                killAll();
            }
        }
    }

    /**
     * Delivers any pending report when failures had reached the limit, then drops the count and
     * the tag file.
     */
    public void loginSucc() {
        if (!assertMe()) {
            SafeModeLog.trace(TraceLevel.INFO, TAG, "login success, clear fail count", null);
            int count = SafeModePre.getInt(LOGIN_FAIL_COUNT, 0);
            int max = configFile.getInt(CONFIG_LOGIN_FAIL_MAX, DEFAULT_CONFIG_LOGIN_FAIL_MAX);
            if (count >= max) {
                loginSuccReport();
            }

            SafeModePre.remove(LOGIN_FAIL_COUNT).commit();
            deleteTagFile();
        }
    }

    private void loginSuccReport() {
        reportNow();
    }

    /**
     * Reads the SafeModeSetting sub-map, whose values must be Strings; a non-String value or an
     * unparsable number is caught and logged before updateSetting runs, so nothing is saved.
     * Durations arrive in seconds: StartDuration "15" becomes 15000 ms.
     */
    public void updateCfg(Map<String, Map<String, Object>> config) {
        if (!assertMe()) {
            try {
                String mainKey = CONFIG_SAFE_MODE_SETTING;

                if (config != null && config.containsKey(mainKey)) {
                    Map<String, Object> body = config.get(mainKey);
                    if (body != null) {
                        Map<String, Long> settingMap = new HashMap<String, Long>(config.size());
                        Map<String, String> settingObjMap = new HashMap<String, String>(config.size());

                        String crashMax = (String) body.get(CONFIG_CRASH_MAX);
                        if (crashMax != null) {
                            settingMap.put(CONFIG_CRASH_MAX, Long.parseLong(crashMax));
                        }

                        String startDuration = (String) body.get(CONFIG_START_DURATION);
                        if (startDuration != null) {
                            settingMap.put(CONFIG_START_DURATION, Long.parseLong(startDuration) * 1000);
                        }

                        String tagFileExpireTime = (String) body.get(CONFIG_TAG_FILE_EXPIRE_TIME);
                        if (tagFileExpireTime != null) {
                            settingMap.put(CONFIG_TAG_FILE_EXPIRE_TIME, Long.parseLong(tagFileExpireTime) * 1000);
                        }

                        String crashClearItems = (String) body.get(CONFIG_CRASH_CLEAR_ITEMS);
                        if (crashClearItems != null) {
                            settingObjMap.put(CONFIG_CRASH_CLEAR_ITEMS, crashClearItems);
                        }

                        String repairItems = (String) body.get(CONFIG_REPAIR_ITEMS);
                        if (repairItems != null) {
                            settingObjMap.put(CONFIG_REPAIR_ITEMS, repairItems);
                        }

                        String downloadUrl = (String) body.get(CONFIG_DOWNLOAD_URL);
                        if (downloadUrl != null) {
                            settingObjMap.put(CONFIG_DOWNLOAD_URL, downloadUrl);
                        }

                        String loginFailClearItems = (String) body.get(CONFIG_LOGIN_FAIL_CLEAR_ITEMS);
                        if (loginFailClearItems != null) {
                            settingObjMap.put(CONFIG_LOGIN_FAIL_CLEAR_ITEMS, loginFailClearItems);
                        }

                        String pushItems = (String) body.get(CONFIG_PUSH_ITEMS);
                        if (pushItems != null) {
                            settingObjMap.put(CONFIG_PUSH_ITEMS, pushItems);
                        }

                        String loginFailMax = (String) body.get(CONFIG_LOGIN_FAIL_MAX);
                        if (loginFailMax != null) {
                            settingMap.put(CONFIG_LOGIN_FAIL_MAX, Long.parseLong(loginFailMax));
                        }

                        String restartDurationThreshold = (String) body.get(CONFIG_RESTART_DURATION_THRESHOLD);
                        if (restartDurationThreshold != null) {
                            settingMap.put(CONFIG_RESTART_DURATION_THRESHOLD, Long.parseLong(restartDurationThreshold));
                        }

                        String restartMaxTimes = (String) body.get(CONFIG_RESTART_MAX_TIMES);
                        if (restartMaxTimes != null) {
                            settingMap.put(CONFIG_RESTART_MAX_TIMES, Long.parseLong(restartMaxTimes));
                        }

                        String normalCrashMax = (String) body.get(CONFIG_NORMAL_CRASH_MAX);
                        if (normalCrashMax != null) {
                            settingMap.put(CONFIG_NORMAL_CRASH_MAX, Long.parseLong(normalCrashMax));
                        }

                        String apiLevelDelete = (String) body.get(CONFIG_API_LEVEL_DELETE);
                        if (apiLevelDelete != null) {
                            settingMap.put(CONFIG_API_LEVEL_DELETE, Long.parseLong(apiLevelDelete));
                        }

                        updateSetting(settingMap, settingObjMap);
                    }
                }
            } catch (NumberFormatException e) {
                SafeModeLog.trace(TraceLevel.ERROR, TAG, "updateCfg", e);
            } catch (Exception e) {
                SafeModeLog.trace(TraceLevel.ERROR, TAG, "updateCfg", e);
            }
        }
    }

    /**
     * Writes the enter tag with display bits, scene, process, device id, version name and time,
     * records whether the service should start next time, and kills every app process. Only the
     * main or service process does this; any other process asks listeners to exit instead.
     * Throwables are logged.
     */
    public void triggerSafeMode(int bit, SafeModeConst.SafeModeScene scene) {
        try {
            if (!assertMe()) {
                if (isInSafeMode) {
                    SafeModeLog.trace(TraceLevel.WARN, TAG, "is in safe mode, can not enter safemode again", null);
                    return;
                }
                SafeModeLog.trace(TraceLevel.WARN, TAG, ProcessUtils.myProcessName(mContext)
                        + " begins write enter tag,DisplayBit=" + Integer.toBinaryString(bit) + ",scene=" + scene, null);

                if (ProcessUtils.isMainProcess(mContext) || isWnsProcess()) {
                    tagFile.putBoolean(KEY_ENTER_TAG, true);
                    tagFile.putLong(KEY_DISPLAY_TAG, bit);
                    tagFile.putString(KEY_SCENE, scene.name());
                    tagFile.putString(KEY_PROCESS, ProcessUtils.myProcessName(mContext));
                    String deviceId = getAndroidId();
                    if (deviceId != null) {
                        tagFile.putString(KEY_DEVICEID, deviceId);
                    }

                    String qua = getChannelId(mContext);
                    if (qua != null) {
                        tagFile.putString(KEY_QUA, qua);
                    }

                    tagFile.putLong(KEY_RECORD_TIME, System.currentTimeMillis());
                    tagFile.commit();
                    // False when the service process triggered, true when the main one did;
                    // shouldStartWns reads true when the flag was never written.
                    if (isWnsProcess()) {
                        SafeModePre.putBoolean(SHOULD_START_WNS, false).commit();
                    } else {
                        SafeModePre.putBoolean(SHOULD_START_WNS, true).commit();
                    }

                    killAll();
                } else {
                    SafeModeLog.trace(TraceLevel.WARN, TAG, "trigger tag , process=" + ProcessUtils.myProcessName(mContext), null);
                    for (SafeModeListener listener : listeners) {
                        if (listener != null) {
                            listener.exit();
                        }
                    }
                }
            }
        } catch (Throwable th) {
            SafeModeLog.trace(TraceLevel.ERROR, TAG, "", th);
        }
    }

    /**
     * Kills every other process with this app's uid first and its own process last, since killing
     * itself ends the method.
     */
    private void killAll() {
        SafeModeLog.trace(TraceLevel.INFO, TAG, "killing all process", null);

        int myPid = android.os.Process.myPid();
        Collection<ActivityManager.RunningAppProcessInfo> collection = collectRunningProcessInfo();
        if (collection != null) {
            for (ActivityManager.RunningAppProcessInfo info : collection) {
                if (myPid != info.pid) {
                    android.os.Process.killProcess(info.pid);
                }

            }

        }

        android.os.Process.killProcess(myPid);
    }

    /**
     * Filters the running process list in place down to non-null entries with this process's uid;
     * returns null when the service or the list is unavailable.
     */
    private Collection<ActivityManager.RunningAppProcessInfo> collectRunningProcessInfo() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        Collection<ActivityManager.RunningAppProcessInfo> collection = null;
        if (activityManager != null) {
            collection = activityManager.getRunningAppProcesses();
            if (collection != null) {
                int uid = android.os.Process.myUid();
                Iterator<ActivityManager.RunningAppProcessInfo> it = collection.iterator();
                while (it.hasNext()) {
                    ActivityManager.RunningAppProcessInfo next = it.next();
                    if (next == null || next.uid != uid) {
                        it.remove();
                    }
                }
            }
        }

        return collection;
    }

    /**
     * A null process name counts as not the service process.
     */
    public boolean isWnsProcess() {
        String name = ProcessUtils.myProcessName(mContext);
        return name != null && name.contains(WNS_SERVICE);
    }


    // 扫描文件路径，准备查询是否是安全模式下的
    private File getFilePath(String fileName) {
        // Tries internal storage first and external storage only when internal is unusable; an
        // empty name gives null.
        File f = null;
        if (!TextUtils.isEmpty(fileName)) {
            f = getInternalFile(fileName);
            SafeModeLog.trace(TraceLevel.INFO, TAG, "internal path=" + (f == null ? null : f.getAbsolutePath()), null);
            if (f == null) {
                f = getExternalFile(fileName);
                SafeModeLog.trace(TraceLevel.INFO, TAG, "external path=" + (f == null ? null : f.getAbsolutePath()), null);
            }
        }

        return f;
    }

    private File getInternalFile(String fileName) {
        //如果文件名非空
        if (!TextUtils.isEmpty(fileName)) {
            // 获取app的内部存储空间
            File internalStorage = mContext.getFilesDir();
            // 看看app内部存储空间是否存在，能否可读可写
            if (internalStorage != null && internalStorage.exists() && internalStorage.canWrite() && internalStorage.canRead()) {
                //则新建文件
                return new File(internalStorage, fileName);
            }
        }
        return null;
    }

    /**
     * Unlike getInternalFile, only existence of the directory is checked.
     */
    private File getExternalFile(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            // 获取app的外部存储空间
            File externalStorage = mContext.getExternalFilesDir(null);
            if (externalStorage != null && externalStorage.exists()) {
                return new File(externalStorage, fileName);
            }
        }
        return null;
    }

    /**
     * Returns "" unless SafeModeLog is enabled; used only for the verbose dump of the tag.
     */
    private String printAllTag()
    {
        String s = "";
        if(this.tagFile != null && SafeModeLog.enable) {
            String s1 = "enterTag=" + this.tagFile.getBoolean(KEY_ENTER_TAG, false) + "  ,";
            String s2 = (new StringBuilder()).append("displayTag=").append(this.tagFile.getLong(KEY_DISPLAY_TAG, 0L)).append("  ,").toString();
            String s3 = "scene=" + this.tagFile.getString(KEY_SCENE, "") + "  ,";
            String s4 = (new StringBuilder()).append("processName=").append(this.tagFile.getString(KEY_PROCESS, "")).append("  ,").toString();
            String s5 = (new StringBuilder()).append("deviceID=").append(this.tagFile.getString(KEY_DEVICEID, "")).append("  ,").toString();
            String s6 = "qua=" + this.tagFile.getString(KEY_QUA, "") + "  ,";
            String s7 = (new StringBuilder()).append("recordTime=").append(this.tagFile.getLong(KEY_RECORD_TIME, 0L)).append("  ,").toString();
            s = (new StringBuilder()).append(s1).append(s2).append(s3).append(s4).append(s5).append(s6).append(s7).toString();
        }
        return s;
    }

    /**
     * Replaces the context for later calls; an instance built earlier keeps the state it loaded.
     */
    public static void setContext(Context context) {
        SafeModeManagerClient.mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * True when triggerSafeMode never wrote the flag.
     */
    public boolean shouldStartWns() {
        return SafeModePre.getBoolean(SHOULD_START_WNS, true);
    }

    /**
     * 0 while inactive, otherwise the stored value or its default.
     */
    public long getRestartDurationThreshold() {
        long re;
        if (!assertMe()) {
            re = configFile.getLong(CONFIG_RESTART_DURATION_THRESHOLD, DEFAULT_CONFIG_RESTART_DURATION_THRESHOLD);
        } else {
            re = 0L;
        }

        return re;
    }

    /**
     * 0 while inactive, otherwise the stored value or 100.
     */
    public long getRestartMaxTimes() {
        long re;
        if (assertMe()) {
            re = 0L;
        } else {
            re = configFile.getLong(CONFIG_RESTART_MAX_TIMES, DEFAULT_CONFIG_RESTART_MAX_TIMES);
        }

        return re;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Persisted so the next process reads it in the constructor; the field makes assertMe active
     * at once, but init ran only if the instance was active when built.
     */
    public void setEnable(boolean enable) {
        SafeModePre.putBoolean(ENABLE, enable).commit();
        this.enable = enable;
    }

    /**
     * Enter flag of the loaded tag; false when no valid tag was loaded.
     */
    private boolean getEnterTag() {
        return tagFile.getBoolean(KEY_ENTER_TAG, false);
    }

    /**
     * Each wipe flag is reset after its wipe so it runs once; the business wipe keeps
     * IGNORE_ON_CLEAR_APP, the full wipe keeps only "lib".
     */
    private void clearAppDataIfNeed() {
        if (SafeModePre.getBoolean(KEY_CLEAR_APP_BUSI_DATA, false)) {
            SafeModeOp.cleanApplicationData(mContext, IGNORE_ON_CLEAR_APP);
            setClearAppDataNextStart(false);
        }

        if (SafeModePre.getBoolean(KEY_CLEAR_APP_DATA, false)) {
            SafeModeOp.cleanApplicationData(mContext, "lib");
            setClearAppDataNextStart(false, true);
        }
    }

    public void setClearAppDataNextStart(boolean val) {
        setClearAppDataNextStart(val, false);
    }

    /**
     * all selects the full-wipe flag, otherwise the business-data flag.
     */
    public void setClearAppDataNextStart(boolean val, boolean all) {
        SafeModePre.putBoolean(all ? KEY_CLEAR_APP_DATA : KEY_CLEAR_APP_BUSI_DATA, val).commit();
    }

    public int getCrashCount() {
        return SafeModePre.getInt(CRASH_COUNT, 0);
    }

    /**
     * The set is created on first use and synchronized; adding the same listener twice keeps one
     * entry.
     */
    public void addCrashCountListener(CrashCountListener listener) {
        if (crashCountListeners == null) {
            crashCountListeners = Collections.synchronizedSet(new HashSet<CrashCountListener>());
        }

        crashCountListeners.add(listener);
    }

    public void removeCrashCountListener(CrashCountListener listener) {
        if (crashCountListeners != null) {
            crashCountListeners.remove(listener);
        }
    }

    /**
     * Iterates a copy so listeners can add or remove themselves during onChange; nothing is sent
     * when the value did not change.
     */
    private void notifyCrashCountListener(int oldValue, int newValue) {
        if (oldValue != newValue && crashCountListeners != null) {
            Set<CrashCountListener> temp = new HashSet<CrashCountListener>(crashCountListeners);
            for (CrashCountListener listener : temp) {
                if (listener != null) {
                    listener.onChange(oldValue, newValue);
                }
            }
        }

    }

    /**
     * Receives the old and new crash counts from saveCrashCount, on the thread that saved them.
     */
    public static interface CrashCountListener {
        void onChange(int oldValue, int newValue);
    }
}
