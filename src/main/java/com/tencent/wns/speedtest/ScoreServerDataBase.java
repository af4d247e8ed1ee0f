/*
 * Keeps speed-test results per server domain in memory and mirrors the whole map to an app-private
 * file using Java serialization. The constructor loads the file once. Each setData stamps the
 * entry with the current time, stores it and rewrites the file, and every save first drops entries
 * not updated for 90 days. Read and write failures are logged rather than thrown.
 */
package com.tencent.wns.speedtest;

import android.content.Context;

import com.tencent.base.Global;
import com.tencent.wns.debug.WnsLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ScoreServerDataBase {
    private static final String TAG = "ScoreServerDataBase";
    /**
     * 90 days in milliseconds, 7,776,000,000. The long literal keeps the product from overflowing
     * int.
     */
    private static final long EXPIRE_TIME = 1000l * 3600 * 24 * 90;
    private String mFileName = "scoremap";
    /**
     * Replaced wholesale by loadHashMap when the file holds a map.
     */
    private HashMap<String, ScoreServerDataList> mScoreServerProfileMap = null;

    public ScoreServerDataBase() {
        mScoreServerProfileMap = new HashMap<String, ScoreServerDataList>();
        loadHashMap();
    }

    public ScoreServerDataList getData(String serverDomain) {
        return mScoreServerProfileMap.get(serverDomain);
    }

    /**
     * Merges one server's result into the domain's list, creating the list on first use. A server
     * already listed gets its counters overwritten rather than a duplicate entry.
     */
    public void setData(String serverDomain, ScoreServerData scoreServerData) {
        ScoreServerDataList serverlist = getData(serverDomain);
        if (serverlist == null) {
            serverlist = new ScoreServerDataList();
        }
        serverlist.replace(scoreServerData);
        serverlist.setTimeStamp(System.currentTimeMillis());
        mScoreServerProfileMap.put(serverDomain, serverlist);
        saveHashMap();
    }

    /**
     * Replaces the domain's whole list; a null list is ignored and nothing is saved.
     */
    public void setData(String serverDomain, ScoreServerDataList scoreServerDataList) {
        if (scoreServerDataList != null) {
            scoreServerDataList.setTimeStamp(System.currentTimeMillis());
            mScoreServerProfileMap.put(serverDomain, scoreServerDataList);
            saveHashMap();
        }
    }

    /**
     * Returns false only when there is no application context. Past that check it returns true
     * even if writing failed, which is only logged. MODE_PRIVATE overwrites the previous file.
     */
    private boolean saveHashMap() {
        WnsLog.i(TAG, "saveHashMap");
        // Pruning before writing keeps expired domains out of both the map and the file.
        removeExpireData();

        boolean bRet = false;
        ObjectOutputStream objectOut = null;
        Context context = Global.getApplicationContext();
        if (null == context) {
            WnsLog.e(TAG, "saveHashMap() Global.getApplicationContext() == null");
            return bRet;
        }

        try {
            FileOutputStream of = context.openFileOutput(mFileName, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(new BufferedOutputStream(of));
            objectOut.writeObject(mScoreServerProfileMap);
            print();
        } catch (Exception e) {
            WnsLog.e(TAG, "writeObject Exception", e);
        }

        if (objectOut != null) {
            try {
                objectOut.close();
            } catch (Exception e) {
                WnsLog.e(TAG, "closeObject Exception", e);
            }
        }
        bRet = true;
        return bRet;
    }

    /**
     * When the file is missing or unreadable, the empty map created by the constructor stays in
     * place.
     */
    private boolean loadHashMap() {
        WnsLog.i(TAG, "loadHashMap");
        boolean bRet = false;
        ObjectInputStream objectIn = null;
        Context context = Global.getApplicationContext();
        if (null == context) {
            WnsLog.e(TAG, "loadHashMap() Global.getApplicationContext() == null");
            return bRet;
        }
        BufferedInputStream bis = null;
        try {
            FileInputStream fis = context.openFileInput(mFileName);
            bis = new BufferedInputStream(fis, 8192);
        } catch (FileNotFoundException fe) {
            WnsLog.e(TAG, "loadHashMap() FileNotFoundException", fe);
            return bRet;
        }

        try {
            objectIn = new ObjectInputStream(bis);
            mScoreServerProfileMap = (HashMap<String, ScoreServerDataList>) objectIn.readObject();
            // A stored null still leaves a usable empty map.
            if (mScoreServerProfileMap == null) {
                mScoreServerProfileMap = new HashMap<String, ScoreServerDataList>();
                bRet = false;
                return bRet;
            }
            print();
        } catch (Exception e) {
            WnsLog.e(TAG, "loadHashMap() readObject Exception", e);
            // Deleting an unreadable file stops each later load from failing the same way; the
            // next save writes a fresh one.
            context.deleteFile(mFileName);
            bRet = false;
            return bRet;
        } finally {
            // The file stream is closed even when the object stream could not be opened on it.
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    WnsLog.e(TAG, "closeObject Exception", e);
                }
            }
        }
        bRet = true;
        return bRet;
    }

    private void removeExpireData() {
        // Keys are collected first and removed afterwards, because removing from the map while
        // iterating its key set would throw ConcurrentModificationException. Example: an entry
        // stamped 91 days ago is removed and one stamped 89 days ago stays. Entries with null
        // values are never removed.
        ArrayList<String> ExpireKeylst = new ArrayList<String>();
        Set<String> keySet = mScoreServerProfileMap.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String key = it.next();
            ScoreServerDataList data = mScoreServerProfileMap.get(key);
            if (data != null) {
                if ((System.currentTimeMillis() - data.getTimeStamp()) > EXPIRE_TIME) {
                    ExpireKeylst.add(key);
                }
            }
        }
        for (String key : ExpireKeylst) {
            ScoreServerDataList data = mScoreServerProfileMap.remove(key);
            WnsLog.i(TAG, "removeExpireData key = " + key + ",value = " + data);
        }
        ExpireKeylst.clear();
    }

    private void print() {
    }
}
