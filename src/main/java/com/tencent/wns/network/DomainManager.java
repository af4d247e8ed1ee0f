/*
 * Resolves host names on background threads and caches the results per network access point.
 * startResolve notices when the APN name or Wi-Fi BSSID changes, clears the cache and starts two
 * fixed-domain lookups. getDomainIP returns a cached address, or it starts a ResolveThread and
 * polls the cache every 10 ms until a result appears, the thread finishes or DNSTimeout passes.
 * Threads sit in three fixed slot arrays, and a thread started under an older key is marked
 * expired so that its result is never cached. Every finished lookup reports its time and outcome
 * to the statistics collector.
 */
package com.tencent.wns.network;

import android.text.TextUtils;

import com.tencent.base.os.info.AccessPoint;
import com.tencent.base.os.info.DnsDash;
import com.tencent.base.os.info.NetworkDash;
import com.tencent.base.os.info.WifiDash;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.access.Statistic;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.debug.WnsLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DomainManager {

    /**
     * Two shared slots serve arbitrary domains, and each of the two fixed domains has four slots.
     */
    private static final int DOMAIN_THREAD_MAX_COUNT = 2;
    private static final int THREAD_MAX_COUNT = 4;
    private static final String TAG = "DomainManager";
    private static final int SLEEP_INTERVAL = 10;

    private static DomainManager sDomainMgr = null;

    /**
     * The key of the current access point; threads compare the key they started under against it.
     */
    private String mKey = AccessPoint.NONE.getName();

    // 域名与解析的DNS映射表
    private ConcurrentHashMap<String, String> mDomainMap = new ConcurrentHashMap<String, String>();

    private ResolveThread[] mDefaultdnsThreads = null;
    private ResolveThread[] mCdndnsThreads = null;
    private ResolveThread[] mDomainThreads = null;

    /**
     * Synchronized, so concurrent first calls receive the same instance.
     */
    public static synchronized DomainManager Instance() {
        if (sDomainMgr == null) {
            sDomainMgr = new DomainManager();
        }
        return sDomainMgr;
    }

    private DomainManager() {
        mDefaultdnsThreads = new ResolveThread[THREAD_MAX_COUNT];
        mCdndnsThreads = new ResolveThread[THREAD_MAX_COUNT];
        mDomainThreads = new ResolveThread[DOMAIN_THREAD_MAX_COUNT];
    }

    /**
     * Walks the slots in order. A null or dead slot gets a new thread, which is returned at once.
     * A live thread under another key is expired and skipped, and a live thread under the current
     * key is reused. When mKey is null, every live thread is expired. Example: slots 0 and 1 are
     * alive under an old key and slot 2 is dead; slots 0 and 1 are expired and slot 2 gets the new
     * thread.
     */
    private synchronized ResolveThread startDefaultdnsThread() {

        int i = 0;
        for (; i < THREAD_MAX_COUNT; i++) {
            if (mDefaultdnsThreads[i] == null || !mDefaultdnsThreads[i].isAlive()) {
                WnsLog.i(TAG, "startDefaultdnsThread");
                mDefaultdnsThreads[i] = new ResolveThread("wns.qq.com", mKey);
                mDefaultdnsThreads[i].start();

                return mDefaultdnsThreads[i];
            }

            if (!TextUtils.equals(mDefaultdnsThreads[i].getKey(), mKey)) {
                mDefaultdnsThreads[i].setExpired(true);

                continue;
            }

            if (mKey != null) {
                return mDefaultdnsThreads[i];
            } else {
                mDefaultdnsThreads[i].setExpired(true);
            }
        }

        // Reached when every slot holds a live thread that could not be reused, and the caller
        // then gets null.
        if (i == THREAD_MAX_COUNT) {
            WnsLog.e(TAG, "startDefaultdnsThread running thread is more than " + THREAD_MAX_COUNT);
        }

        return null;
    }

    /**
     * Same slot rules as startDefaultdnsThread, with 2 slots shared by all other domains; a live
     * thread is reused only for its own domain.
     */
    private synchronized ResolveThread startDomainThread(String domain) {
        int i = 0;
        for (; i < DOMAIN_THREAD_MAX_COUNT; i++) {
            if (mDomainThreads[i] == null || !mDomainThreads[i].isAlive()) {
                WnsLog.i(TAG, "startCdndnsThread");
                mDomainThreads[i] = new ResolveThread(domain, mKey);
                mDomainThreads[i].start();

                return mDomainThreads[i];
            }

            if (!TextUtils.equals(mDomainThreads[i].getKey(), mKey)) {
                mDomainThreads[i].setExpired(true);

                continue;
            }

            if (mKey != null) {
                // A live thread for another domain under the current key is neither reused nor
                // expired, so a third concurrent domain gets null while both slots are busy.
                if (TextUtils.equals(mDomainThreads[i].mDomain, domain)) {
                    return mDomainThreads[i];
                }
            } else {
                mDomainThreads[i].setExpired(true);
            }
        }

        if (i == DOMAIN_THREAD_MAX_COUNT) {
            WnsLog.e(TAG, "startDomainThread running thread is more than " + DOMAIN_THREAD_MAX_COUNT);
        }

        return null;
    }

    private synchronized ResolveThread startCdndnsThread() {
        int i = 0;
        for (; i < THREAD_MAX_COUNT; i++) {
            if (mCdndnsThreads[i] == null || !mCdndnsThreads[i].isAlive()) {
                WnsLog.i(TAG, "startCdndnsThread");
                mCdndnsThreads[i] = new ResolveThread("wns.wnsqzonebk.com", mKey);
                mCdndnsThreads[i].start();

                return mCdndnsThreads[i];
            }

            if (!TextUtils.equals(mCdndnsThreads[i].getKey(), mKey)) {
                mCdndnsThreads[i].setExpired(true);

                continue;
            }

            if (mKey != null) {
                return mCdndnsThreads[i];
            } else {
                mCdndnsThreads[i].setExpired(true);
            }

        }

        if (i == THREAD_MAX_COUNT) {
            WnsLog.e(TAG, "startCdndnsThread running thread is more than " + THREAD_MAX_COUNT);
        }

        return null;
    }

    /**
     * Routes each of the two fixed domains to its own slot array, and every other name to the
     * shared pair.
     */
    private ResolveThread startDnsThread(String domain) {
        ResolveThread thread = null;
        if ("wns.qq.com".equals(domain)) {
            thread = startDefaultdnsThread();
        } else if ("wns.wnsqzonebk.com".equals(domain)) {
            thread = startCdndnsThread();
        } else {
            thread = startDomainThread(domain);
        }

        return thread;
    }

    /**
     * Returns the APN name on mobile and the BSSID on Wi-Fi; any other network type, or an
     * all-zero BSSID, gives null.
     */
    private String getKey() {
        String key = null;

        if (NetworkDash.isMobile()) {
            key = NetworkDash.getApnName();
        } else if (NetworkDash.isWifi()) {
            key = WifiDash.getBSSID();
        } else {
            WnsLog.i(TAG, "getKey Network(" + NetworkDash.getType() + ") is unkown");
        }

        if ("00:00:00:00:00:00".equals(key)) {
            key = null;
        }

        return key;
    }

    /**
     * Updates mKey as a side effect. Returns false only when the new key matches the stored one,
     * ignoring case, so a null key always asks for a new resolve.
     */
    private boolean isNeedResolve() {
        String key = getKey();

        if (key == null) {
            mKey = null;
        } else if (!key.equalsIgnoreCase(mKey)) {
            mKey = key;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Clears the cache before restarting the fixed lookups, so a stale address from the previous
     * access point is never returned.
     */
    public void startResolve() {
        if (NetworkDash.isAvailable() && isNeedResolve()) {
            // 清除上一个接入点的解析记录
            mDomainMap.clear();

            startDefaultdnsThread();
            startCdndnsThread();
        }
    }

    /**
     * Does not block: empty input gives an empty string, and a cache miss gives the domain name
     * itself.
     */
    public String queryDomainIP(String domain) {
        String result = "";

        if (TextUtils.isEmpty(domain)) {
            return result;
        }

        result = mDomainMap.get(domain);
        if (result == null) {
            result = domain;
        }

        return result;
    }

    /**
     * Blocks until an answer is ready. Returns the cached IP, or null when no slot is free, the
     * thread finished without a result, DNSTimeout passed or the wait was interrupted. Example:
     * with a DNSTimeout of 1000, up to about 100 polls of 10 ms run. timepassed counts only sleep
     * time, so the real wait can be longer.
     */
    public String getDomainIP(String domain) {
        String result = "";

        if (TextUtils.isEmpty(domain)) {
            return result;
        }

        result = mDomainMap.get(domain);
        if (result == null) {
            long DNSTimeout = ConfigManager.getInstance().getSetting().getLong("DNSTimeout");
            long timepassed = 0;
            ResolveThread thread = startDnsThread(domain);
            if (thread == null) {
                return result;
            }

            do {
                result = mDomainMap.get(domain);
                if (result != null) {
                    break;
                }
                // The cache is read again so that a result written just before the thread
                // completed is not missed.
                if (timepassed > DNSTimeout || thread.isCompleted()) {
                    result = mDomainMap.get(domain);
                    break;
                }

                try {
                    Thread.sleep(SLEEP_INTERVAL);
                    timepassed += SLEEP_INTERVAL;
                } catch (InterruptedException e) {
                    WnsLog.e(TAG, "getDomainIP InterruptedException", e);
                    // The interrupted flag is restored so the caller can stop as asked.
                    Thread.currentThread().interrupt();
                    result = null;
                    break;
                }
            } while (true);
        }

        return result;
    }

    private void setDomainIP(String domain, String ip) {
        mDomainMap.put(domain, ip);
    }

    @SuppressWarnings("unused")
    private String parseJson(String strJson) {
        String strResult = null;

        try {
            if (strJson != null) {
                JSONTokener jsonParser = new JSONTokener(strJson);
                JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
                jsonObj = jsonObj.getJSONObject("data");
                strResult = jsonObj.getString("localdns");
            }
        } catch (JSONException e) {
            WnsLog.e(TAG, "parseJson error:", e);

        } catch (Throwable e) {
            WnsLog.e(TAG, "parseJson error:", e);
        }

        return strResult;
    }

    /**
     * Records one lookup: the time elapsed since beginTime, the resolved ip (null on failure), the
     * error code, and the device's local DNS in the detail text.
     */
    private void statistic(long beginTime, String domian, String ip, int errorCode) {
        String sDetail = "domain [domain = " + domian + ",ip = " + ip + ",client localDNS = "
                + DnsDash.updateLocalDns();
        long timecost = (System.currentTimeMillis() - beginTime);

        Statistic statistic = AccessCollector.getInstance().create();
        statistic.setValue(Statistic.CommandId, "wns.internal.dnsresolve");
        statistic.setValue(Statistic.ServerIP, ip);
        statistic.setValue(Statistic.Detail, sDetail + "]");
        statistic.setValue(Statistic.TimeCost, timecost);
        statistic.setValue(Statistic.ResultCode_i, errorCode);
        AccessCollector.getInstance().collect(statistic);

        WnsLog.w(TAG, sDetail + ",timecost = " + timecost + "ms]");
    }

    /**
     * Each thread resolves one name once. Its mKey shadows the outer field and keeps the key from
     * start time, and getKey returns this copy for the slot checks.
     */
    private class ResolveThread extends Thread {
        private String mDomain = null;
        private volatile boolean mIsExpired = false;
        private volatile String mKey = null;
        private volatile boolean mIsCompleted = false;

        public ResolveThread(String domain, String key) {
            mDomain = domain;
            mKey = key;
        }

        public void setExpired(boolean IsExprired) {
            mIsExpired = IsExprired;
        }

        public String getKey() {
            return mKey;
        }

        public boolean isCompleted() {
            return mIsCompleted;
        }

        @Override
        public void run() {
            String ip = null;
            int error = 0;

            mIsCompleted = false;
            long beginTime = System.currentTimeMillis();

            try {
                InetAddress inetAddress = InetAddress.getByName(mDomain);
                ip = inetAddress.getHostAddress();
                // An expired thread still resolves, but it does not write the result, so an
                // address from an old access point never enters the cache that startResolve
                // cleared.
                if (ip != null && !mIsExpired) {
                    DomainManager.this.setDomainIP(mDomain, ip);
                }
            } catch (UnknownHostException e) {
                // All three catch branches record the same error code.
                WnsLog.e(TAG, "Inet Address Analyze fail exception : ", e);

                error = 521;
            } catch (Exception e) {
                WnsLog.e(TAG, "Inet Address Analyze fail exception : ", e);

                error = 521;
            } catch (Error e) {
                WnsLog.e(TAG, "Inet Address Analyze fail exception : ", e);

                error = 521;
            }

            // Set only after the cache write, so a poller that sees completion and reads the map
            // again finds any result.
            mIsCompleted = true;
            DomainManager.this.statistic(beginTime, mDomain, ip, error);
        }

    }
}
