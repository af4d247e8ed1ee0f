/*
 * Keeps the client's pushed configuration as two persisted two-level maps (group key to item key
 * to value): a WNS copy loaded when the singleton is built and a business copy loaded lazily on
 * first access. Each copy is a Config written to and read from the app's private files dir through
 * Externalizable, and rejected on load when its stored version differs. A push through
 * onConfigUpdate is decoded on the thread pool, stored into both copies with its cookies and scene
 * flag, saved, then handed to Settings and IpInfoManager and to Observable observers. Each copy
 * has its own lock, and no method here holds both at once.
 */
package com.tencent.wns.config;

import android.content.Context;

import com.qq.jce.wup.UniAttribute;
import com.tencent.base.Global;
import com.tencent.base.debug.PerfLog;
import com.tencent.base.os.WnsThreadPool;
import com.tencent.base.util.CaseInsensitiveHashMap;
import com.tencent.wns.debug.WnsLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Observers registered through Observable receive the merged business config map as the
 * notifyObservers argument after each push.
 */
public class ConfigManager extends Observable {
    private static final String TAG = "ConfigManager";
    /**
     * loadConfig discards any saved file whose version differs from this, so changing it makes
     * every existing saved config be ignored and replaced by an empty one.
     */
    private static final int VERSION_CODE = 7;

    /**
     * Built eagerly when the class loads; the constructor reads Global.getContext(), and if that
     * is null then loadConfig returns null and the WNS config starts empty.
     */
    private static ConfigManager configMgr = new ConfigManager();
    /**
     * Null until the first waitForAllCfgLoaded call; read and written only under cfgBusiLock.
     */
    private Config cfgBusi;
    /**
     * Set by the constructor and never null afterwards; read and written under cfgWnsLock.
     */
    private Config cfgWns;

    Settings settings = null;

    IpInfoManager ipManager = null;

    /**
     * Plain file names resolved inside the context's private files dir, both by loadConfig and by
     * openFileOutput in saveConfig.
     */
    String configBusiPath = "wns_configBusiV1";
    String configWnsPath  = "wns_configWnsV1";

    Context context = null;

    private Object  cfgWnsLock  = new Object();
    private Object  cfgBusiLock = new Object();

    private ConfigManager() {
        long begin = System.currentTimeMillis();

        settings    = new Settings();
        ipManager   = new IpInfoManager();
        // Must run after settings and ipManager exist, because loadWns pushes the loaded WNS
        // config into both.
        onInitialize();

        long end = System.currentTimeMillis();
        PerfLog.w("ConfigManager init=" + (end - begin));
    }

    public static ConfigManager getInstance() {
        return configMgr;
    }

    /**
     * Calling it again re-reads the context and reloads the WNS file, replacing cfgWns and
     * re-pushing its values.
     */
    public void onInitialize() {
        context = Global.getContext();
        loadWns();
    }

    private void loadWns() {
        Map<String, Map<String, Object>> temp = null;

        synchronized (cfgWnsLock) {
            cfgWns = loadConfig(configWnsPath, context);

            if (cfgWns != null) {
                // The copy is taken under the lock so configUpdate can run outside it without
                // seeing later changes.
                temp = deepCopy(cfgWns.value);
                WnsLog.i(TAG, "config file exists!");
            }
            else {
                cfgWns = new Config();
                WnsLog.e(TAG, "config file not exists!");
            }
        }

        // configUpdate ignores null, so with no saved file Settings and IpInfoManager keep what
        // they had.
        configUpdate(temp);
    }

    /**
     * Callers already hold cfgBusiLock; Java monitors are reentrant, so the nested synchronized
     * block here and in loadAllCfg does not block.
     */
    private void waitForAllCfgLoaded() {
        synchronized (cfgBusiLock) {
            if (null == cfgBusi) {
                loadAllCfg();
            }
        }
    }

    private void loadAllCfg() {
        synchronized (cfgBusiLock) {
            cfgBusi = loadConfig(configBusiPath, context);

            if (cfgBusi != null) {
                WnsLog.i(TAG, "busi config file exists!");
            }
            else {
                // An empty Config stands in for a missing or rejected file, so cfgBusi is non-null
                // after the first load.
                cfgBusi = new Config();
                WnsLog.e(TAG, "busi config file not exists!");
            }
        }
    }

    /**
     * cookies要从WNS和BUSI拿, 且两者一样才算有效
     */
    public String getConfigCookies() {
        // Valid only if both copies hold equal strings; for example "abc" in both gives "abc",
        // while "abc" against "" leaves the initial "" and returns that.
        String cookies      = "";
        String wnsCookies   = "";
        String busiCookies  = "";

        synchronized (cfgWnsLock) {
            wnsCookies = cfgWns.Cookies;
        }

        synchronized (cfgBusiLock) {
            waitForAllCfgLoaded();
            busiCookies = cfgBusi.Cookies;
        }

        // Either side null gives ""; a mismatch also ends with "" because cookies was never
        // reassigned.
        if (wnsCookies == null || busiCookies == null) {
            cookies = "";
        }
        else {
            if (wnsCookies.equals(busiCookies)) {
                cookies = wnsCookies;
            }
        }

        WnsLog.i(TAG, "cookies.hash = " + cookies.hashCode());
        return cookies;
    }

    /**
     * 拿配置中的sceneflag, 如果WNS和BUSI两边不一样则返回0
     */
    public int getConfigCookiesSceneFlag() {
        // For example flags 3 and 3 return 3, while 3 and 5 return 0.
        int wnsFlag     = 0;
        int busiFlag    = 0;

        synchronized (cfgWnsLock) {
            wnsFlag = cfgWns.mSceneFlag;
        }

        synchronized (cfgBusiLock) {
            waitForAllCfgLoaded();
            busiFlag = cfgBusi.mSceneFlag;
        }

        if (wnsFlag != busiFlag) {
            wnsFlag = 0;
        }

        WnsLog.i(TAG, "sceneFlag = " + wnsFlag);

        return wnsFlag;
    }

    /**
     * Returns null when the name or context is null, the file is absent, reading fails (including
     * OutOfMemoryError) or the stored version differs; callers then substitute a new empty Config.
     */
    public Config loadConfig(String fileName, Context context) {
        Config config = null;

        FileInputStream fileInput = null;
        if (fileName != null && context != null) {
            try {
                File fileDir = context.getFilesDir();
                String fullPath = fileDir.getAbsolutePath() + File.separator + fileName;

                File filePath = new File(fullPath);
                // Checked before openFileInput so an absent file returns null quietly instead of
                // going through the exception path.
                if (!filePath.exists()) {
                    WnsLog.i(TAG, filePath.getAbsolutePath() + " not exist");
                    return null;
                }

                fileInput = context.openFileInput(fileName);
                if (fileInput != null) {
                    config = new Config();
                    // readExternal overwrites the constructor's version with the stored one, which
                    // the check below compares.
                    config.readExternal(new ObjectInputStream(new BufferedInputStream(fileInput)));

                    try {
                        if (config.version != VERSION_CODE) {
                            WnsLog.w(TAG, "config versionCode not match" + ", savedCode=" + config.version + ", expected versionCode=" + VERSION_CODE);
                            return null;
                        }
                    } catch (Exception e) {
                        WnsLog.w(TAG, "read config version code fail");
                        return null;
                    }
                }
                else
                {
                    WnsLog.i(TAG, "read null");
                }
            } catch (Exception e) {
                WnsLog.e(TAG, "loadConfig fail", e);
                config = null;
            } catch (OutOfMemoryError e) {
                WnsLog.e(TAG, "loadConfig fail", e);
                config = null;
            } finally {
                if (fileInput != null) {
                    try {
                        fileInput.close();
                    } catch (IOException e) {
                        WnsLog.e(TAG, "loadConfig fail", e);
                    }
                }
            }
        }

        return config;
    }

    /**
     * A null or empty config map drops the whole push, cookies and flag included; otherwise the
     * work runs asynchronously and this method returns at once.
     */
    public void onConfigUpdate(final String cookies, final int flag, final Map<String, byte[]> config) {
        if (config != null && config.isEmpty() == false) {
            WnsThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, Map<String, Object>> cfgMap = decodeRawCfg(config);
                    WnsLog.i(TAG, "onUpdateCfg, cookies=" + cookies + ",cookies.hash = " + (cookies == null ? 0 : cookies.hashCode()) + ", flag=" + flag + ", printing all new cfg values...");
                    printConfigItem(cfgMap);

                    // The cookies and flag are set in memory before updateWnsConfig, which
                    // persists them only when cfgMap has entries.
                    synchronized (cfgWnsLock) {
                        // 保存scene flag与cookies
                        cfgWns.mSceneFlag   = flag;
                        cfgWns.Cookies      = cookies;

                        // 回写wns配置
                        updateWnsConfig(cfgMap);
                    }

                    Map<String, Map<String, Object>> temp;
                    synchronized (cfgBusiLock) {
                        // 加载所有配置
                        waitForAllCfgLoaded();

                        // 保存scene flag与cookies
                        cfgBusi.mSceneFlag  = flag;
                        cfgBusi.Cookies     = cookies;

                        // 回写配置
                        saveConfig(cfgMap, configBusiPath, cfgBusi);

                        // The whole merged business config, not just the pushed groups, goes to
                        // listeners.
                        temp = deepCopy(cfgBusi.value);
                    }

                    // Settings and IpInfoManager are updated before observers are notified, so an
                    // observer reading them sees the new values.
                    configUpdate(temp);
                    notifyUpdateConfig(temp);
                }
            });
        }
    }

    /**
     * 回写WNS配置
     * @param cfgMap
     */
    private void updateWnsConfig(Map<String, Map<String, Object>> cfgMap) {
        if (cfgMap == null || cfgMap.isEmpty()) {
            return;
        }

        // Only these six group keys are copied into the WNS config; all other groups live only in
        // the business config.
        String key = "LoginState";
        addConfigItem(key, cfgMap.get(key), cfgWns);

        key = "WNSSettting";
        addConfigItem(key, cfgMap.get(key), cfgWns);

        key = "TraceLog";
        addConfigItem(key, cfgMap.get(key), cfgWns);

        key = "ReportSetting";
        addConfigItem(key, cfgMap.get(key), cfgWns);

        key = "WNSServerList";
        addConfigItem(key, cfgMap.get(key), cfgWns);

        key = "WifiOptimalSer";
        addConfigItem(key, cfgMap.get(key), cfgWns);

        // 回写wns配置
        saveConfig(configWnsPath, cfgWns);
    }

    /**
     * Each value is a UniAttribute blob decoded as UTF-8 into one item map; returns null for null
     * or empty input, and a non-null but possibly empty map otherwise.
     */
    private Map<String, Map<String, Object>> decodeRawCfg(Map<String, byte[]> cfg) {
        Map<String, Map<String, Object>> map = null;

        if (null != cfg && cfg.size() != 0) {
            // Sized so the map does not grow under the default 0.75 load factor; for example 6
            // groups give capacity 9.
            map = new HashMap<String, Map<String, Object>>((int) (cfg.size() / 0.75) + 1);

            for (String mainKey : cfg.keySet()) {
                UniAttribute body = new UniAttribute();
                body.setEncodeName("UTF-8");

                body.decode(cfg.get(mainKey));

                if (!body.isEmpty()) {
                    // 数据都是二层map,mainKey指一层key, 且此类二层map的key只可能是String
                    Map<String, Object> value = new HashMap<String, Object>((int) (body.size() / 0.75) + 1);

                    for (String secKey : body.getKeySet()) {
                        // Null items are dropped, and a group left with no items is not added at
                        // all.
                        if (body.get(secKey) != null) {
                            value.put(secKey, body.get(secKey));
                        }
                    }

                    if (!value.isEmpty()) {
                        map.put(mainKey, value);
                    }
                }
            }
        }

        return map;
    }

    /**
     * config更新通知
     *
     * @param config
     */
    private void configUpdate(Map<String, Map<String, Object>> config) {
        if (config == null || config.isEmpty()) {
            return;
        }

        // Consumers get keys matched without regard to case; the stored copies keep the original
        // keys.
        Map<String, Map<String, Object>> temp = CaseInsensitiveHashMap.transform(config);
        settings.onConfigUpdate(temp);
        ipManager.onConfigUpdate(temp);
    }

    /**
     * Writes the file only when at least one group was added, so a tree with no non-empty groups
     * causes no write.
     */
    public void saveConfig(Map<String, Map<String, Object>> tree, String fileName, Config target) {
        if (null != tree && addConfigItem(tree, target)) {
            saveConfig(fileName, target);
        }
    }

    /**
     * openFileOutput with MODE_PRIVATE replaces any existing file; failures are only logged, and a
     * null context skips saving.
     */
    private void saveConfig(String fileName, Externalizable target)
    {
        ObjectOutputStream objectOut = null;
        try
        {
            WnsLog.i(TAG, "saving cfg to file " + fileName);

            if (context == null) {
                return;
            }

            FileOutputStream fileOut = context.openFileOutput(fileName,Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(new BufferedOutputStream(fileOut));
            target.writeExternal(objectOut);

        } catch (Exception e){
            WnsLog.e(TAG, "saveConfig fail", e);
        }
        finally
        {
            if(objectOut != null)
            {
                try {
                    objectOut.close();
                } catch (IOException e) {
                    WnsLog.e(TAG, "saveConfig fail", e);
                }
            }
        }
    }

    /**
     * Reports true if any group was stored; a null dest.value or src changes nothing.
     */
    private boolean addConfigItem(Map<String, Map<String, Object>> src, Config dest) {
        boolean changed = false;

        if (null == dest.value || null == src) {
            return changed;
        }

        for (String key : src.keySet()) {
            if(addConfigItem(key, src.get(key), dest)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * 将value复制一份后放入dest
     */
    private boolean addConfigItem(String key, Map<String, Object> value, Config dest) {
        // An empty or null group is ignored rather than clearing an existing one; the item map is
        // copied so later changes to the caller's map do not reach dest, though item objects are
        // shared.
        boolean changed = false;

        if (null == dest.value || null == value || value.isEmpty()) {
            return changed;
        }

        Map<String, Object> destValue = new HashMap<String, Object>();
        destValue.putAll(value);

        dest.value.put(key, destValue);

        changed = true;

        return changed;
    }

    /**
     * setChanged is required first, otherwise Observable.notifyObservers delivers nothing; every
     * observer gets the same map instance.
     */
    public void notifyUpdateConfig(Map<String, Map<String, Object>> temp) {
        try {
            WnsLog.i(TAG, "notify cfg update");
            setChanged();
            notifyObservers(temp);
        }
        catch (Exception e) {
            WnsLog.e(TAG, "notifyUpdateConfig fail!", e);
        }
    }

    /**
     * Stored layout: scene flag, version, cookies, group count, then per group its key, item count
     * and each item's key and object.
     */
    private final static class Config implements Externalizable{
        private static final long serialVersionUID = 7089438007967540671L;

        int mSceneFlag;
        String Cookies;

        int version;

        Map<String, Map<String, Object>> value;

        Config() {
            mSceneFlag  = 0;
            version = VERSION_CODE;
            Cookies = null;
            Cookies = "";
            mSceneFlag = 0;
            value   = new HashMap<String, Map<String, Object>>();
        }

        @Override
        public void readExternal(ObjectInput input) throws IOException,
                ClassNotFoundException {
            // Fields are read in exactly the order writeExternal writes them; any change to one
            // must be mirrored in the other.
            mSceneFlag  = input.readInt();

            int counter = 0;

            version = input.readInt();
            Cookies = input.readUTF();

            int size = input.readInt();
            // Only group counts from 1 to 999 are read; any other count reads no groups.
            if (size > 0 && size < 1000) {
                HashMap<String, Object> temp = null;

                while (size-- > 0) {
                    String key      = input.readUTF();

                    int inSize      = input.readInt();
                    if (inSize > 0 && inSize < 1000) {
                        temp = new HashMap<String, Object>();
                        while (inSize-- > 0) {
                            String inKey    = input.readUTF();
                            // Values come back through Java serialization, so each stored item
                            // must have been Serializable when written.
                            Object inValue  = input.readObject();
                            temp.put(inKey, inValue);
                            counter++;
                        }
                    }

                    if (key != null && temp != null) {
                        value.put(key, temp);
                    }
                }
            }

            WnsLog.i(TAG, "read cfg.size " + counter + ",cookies.hash=" + (Cookies == null ? 0 : Cookies.hashCode()) + ",flag=" + mSceneFlag);
        }

        @Override
        public void writeExternal(ObjectOutput output) throws IOException {
            int counter = 0;

            output.writeInt(mSceneFlag);
            output.writeInt(version);
            // writeUTF throws on null, and a config reply may carry no cookies: null is saved as "",
            // which getConfigCookies reads the same way.
            output.writeUTF(Cookies == null ? "" : Cookies);

            int size = value.size();

            output.writeInt(size);

            if(size > 0) {
                for (Map.Entry<String, Map<String, Object>> outEntry :  value.entrySet()) {
                    String key              = outEntry.getKey();
                    Map<String, Object> outValue  = outEntry.getValue();

                    output.writeUTF(key);

                    // A null group is written with item count 0.
                    if (outValue != null) {
                        output.writeInt(outValue.size());
                        for (Map.Entry<String, Object> inEntry : outValue.entrySet()) {
                            output.writeUTF(inEntry.getKey());
                            // A non-Serializable value throws NotSerializableException here, which
                            // saveConfig catches and logs.
                            output.writeObject(inEntry.getValue());
                            counter++;
                        }
                    }
                    else {
                        output.writeInt(0);
                    }
                }
            }

            WnsLog.i(TAG, "save cfg.size " + counter + ",cookies.hash=" + (Cookies == null ? 0 : Cookies.hashCode()) + ",flag=" + mSceneFlag);
        }
    }

    public Settings getSetting() {
        return settings;
    }

    public IpInfoManager getIpInfoManager() {
        return ipManager;
    }

    /**
     * Returns a copy, so callers may change it freely; null when the business config holds no
     * groups.
     */
    public Map<String, Map<String, Object>> getConfig() {
        Map<String, Map<String, Object>> temp = null;

        synchronized (cfgBusiLock) {
            // 加载所有配置
            waitForAllCfgLoaded();

            temp = deepCopy(cfgBusi.value);
        }

        return temp;
    }

    /**
     * Copies both levels of maps while sharing the item objects; null or empty groups are dropped,
     * and null or empty input gives null.
     */
    private Map<String, Map<String, Object>> deepCopy(Map<String, Map<String, Object>> value) {
        Map<String, Map<String, Object>> temp = null;

        if (null != value && !value.isEmpty()) {
            temp = new HashMap<String, Map<String, Object>>();

            for (Map.Entry<String, Map<String, Object>> entry: value.entrySet()) {
                Map<String, Object> secValue = entry.getValue();

                if (null != secValue && !secValue.isEmpty()) {
                    Map<String, Object> secTemp = new HashMap<String, Object>();
                    secTemp.putAll(secValue);
                    temp.put(entry.getKey(), secTemp);
                }
            }
        }

        return temp;
    }

    /**
     * Logs one group by key when it exists and has items.
     */
    private void printConfigItem(Map<String, Map<String, Object>> value, String key) {
        if (null != value && !value.isEmpty()) {
            Map<String, Object> valueMap = value.get(key);

            if (null != valueMap && !valueMap.isEmpty()) {
                WnsLog.i(TAG, "cfg for key:" + key + "{ " + valueMap + "}");
            }
        }
    }

    /**
     * Logging runs on the thread pool; for the four listed group keys only each value's hashCode
     * is logged instead of the value.
     */
    private void printConfigItem(final Map<String, Map<String, Object>> map) {
        if (map != null && !map.isEmpty()) {
            WnsThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    long begin = System.currentTimeMillis();
                    StringBuilder sb = new StringBuilder();

                    for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
                        sb.setLength(0);
                        sb.append("main key = ").append(entry.getKey()).append("{");
                        if ("DownloadDirectIP_a".equals(entry.getKey())
                                || "PhotoABSvrList".equals(entry.getKey())
                                || "PhotoSvrList".equals(entry.getKey())
                                || "ExtraConfig".equals(entry.getKey())) {
                            sb.append("only value hash || ");
                            if (entry.getValue() != null) {
                                for (Map.Entry<String, Object> temp : entry.getValue().entrySet()) {
                                    sb.append(temp.getKey()).append("=").append(temp.getValue().hashCode()).append(",");
                                }
                            }

                        } else {
                            sb.append("values || ").append(entry.getValue());
                        }
                        sb.append("}");
                        WnsLog.i(TAG, sb.toString());
                    }
                    long end = System.currentTimeMillis();

                    WnsLog.w(TAG, "configManager print  time cost=" + (end - begin));
                }
            });
        }
    }

    /**
     * Settings receives each config push through configUpdate, so this reflects the latest pushed
     * value or defVal.
     */
    public long getWnsSettingCfg(String secKey, long defVal)
    {
        return getSetting().getLong(secKey, defVal);
    }
}
