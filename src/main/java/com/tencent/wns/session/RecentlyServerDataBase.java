/*
 * Keeps a map from network key to RecentlyServerData and persists it as a serialized object in the
 * app file named by mFileName. The singleton loads the map once, on first getInstance. Each
 * setData writes the whole map again after removing entries older than 90 days; getData only reads
 * the map in memory.
 */
package com.tencent.wns.session;

import android.content.Context;

import com.tencent.base.Global;
import com.tencent.base.util.FileUtils;
import com.tencent.base.util.Singleton;
import com.tencent.wns.debug.WnsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class RecentlyServerDataBase {

    private static final String TAG = "RecentlyServerDataBase";

    private String mFileName = "ipmap";

    private HashMap<String, RecentlyServerData> mRecentlyServerProfileMap;

    /**
     * 3600 × 24 × 90 × 1000 = 7,776,000,000 ms; the long literals keep the product from
     * overflowing int.
     */
    private static final long EXPIRE_TIME = 3600L * 24L * 90L * 1000L; // 90天

    private static final Singleton<RecentlyServerDataBase> singleton = new Singleton<RecentlyServerDataBase>() {
        @Override
        protected RecentlyServerDataBase create() {
            return new RecentlyServerDataBase();
        }
    };

    private RecentlyServerDataBase() {
        mRecentlyServerProfileMap = new HashMap<String, RecentlyServerData>();
        // If loading fails, the empty map created above stays in place, because the assignment in
        // loadHashMap never happens.
        loadHashMap();
    }

    public static RecentlyServerDataBase getInstance() {
        return singleton.get();
    }

    /**
     * Returns null for a key that has never been saved or has since expired and been removed.
     */
    public RecentlyServerData getData(String key) {
        return mRecentlyServerProfileMap.get(key);
    }

    /**
     * Every put is written to the file at once, together with the expiry pass.
     */
    public void setData(String key, RecentlyServerData recentlyServerData) {
        mRecentlyServerProfileMap.put(key, recentlyServerData);
        saveHashMap();
    }

    /**  保存mRecentlyServerProfileMap到mFileName。*/
    private boolean saveHashMap() {
        WnsLog.i(TAG, "saveHashMap");

        // Expiry only runs on save, so old entries stay readable after a load until the next
        // setData.
        removeExpireData();

        Context context = Global.getApplicationContext();
        // Without an application context, the change exists only in memory.
        if (context == null) {
            WnsLog.e(TAG, "saveHashMap() Global.getApplicationContext() == null");
            return false;
        }

        FileUtils.writeObj2File(context.getFileStreamPath(mFileName), mRecentlyServerProfileMap);
        print();
        return true;
    }

    /** Loads the map from mFileName; a file that cannot be read is deleted. */
    private boolean loadHashMap() {
        WnsLog.i(TAG, "loadHashMap");

        Context context = Global.getApplicationContext();
        if (context == null) {
            WnsLog.e(TAG, "loadHashMap() Global.getApplicationContext() == null");
            return false;
        }

        try {
            // A missing or empty file gives null, which is replaced by an empty map; a read or
            // cast exception deletes the file, so the next save starts it fresh.
            mRecentlyServerProfileMap = (HashMap<String, RecentlyServerData>) FileUtils
                    .readObjFromFile(new File(context.getFilesDir(), mFileName));
            if (mRecentlyServerProfileMap == null) {
                mRecentlyServerProfileMap = new HashMap<String, RecentlyServerData>();
                return false;
            }
            print();
        } catch (Exception e) {
            WnsLog.e(TAG, "loadHashMap() readObject Exception", e);
            context.deleteFile(mFileName);
            return false;
        }

        return true;
    }

    /** Removes the entries older than EXPIRE_TIME. */
    @SuppressWarnings("unchecked")
    private void removeExpireData() {
        try {
            // Expired keys are collected first and removed afterwards, because removing from the
            // map while iterating its keySet would throw ConcurrentModificationException.
            ArrayList<String> ExpireKeylst = new ArrayList<String>();
            Set<String> keySet = mRecentlyServerProfileMap.keySet();

            // 1.get expired data
            Iterator<String> it = keySet.iterator();
            while (it.hasNext()) {
                String key = it.next();
                RecentlyServerData data = mRecentlyServerProfileMap.get(key);
                // An entry expires only when its age is strictly greater than EXPIRE_TIME; null
                // values are kept.
                if (data != null && System.currentTimeMillis() - data.getTimeStamp() > EXPIRE_TIME) {
                    ExpireKeylst.add(key);
                }
            }

            // 2.remove expired data
            it = ExpireKeylst.iterator();
            while (it.hasNext()) {
                String key = it.next();
                RecentlyServerData data = mRecentlyServerProfileMap.remove(key);
                WnsLog.i(TAG, "removeExpireData key = " + key + ",value = " + data);
            }

            ExpireKeylst.clear();
        } catch (ClassCastException e) {
            WnsLog.w(TAG, "", e);
        }
    }

    private void print() {
        Set<String> keySet = mRecentlyServerProfileMap.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String key = it.next();
            RecentlyServerData data = mRecentlyServerProfileMap.get(key);
            if (data != null) {
                WnsLog.i(TAG, "mRecentlyServerProfileMap key = " + key + ",value = " + data);
            }
        }
    }

}
