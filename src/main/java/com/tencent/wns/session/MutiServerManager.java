/*
 * Builds ordered lists of candidate TCP and HTTP servers and decides which of them a connection
 * attempt should try next, remembering the last server that connected for each network. reset()
 * first checks whether the APN or wifi BSSID changed, and if so reloads the remembered servers and
 * the optimal and backup IPs. It then rebuilds both lists and returns either one remembered server
 * or a batch drawn from the lists. getNext() answers a failed server with further candidates. Both
 * methods share the two list cursors, so getNext only continues where the last reset left off.
 * save() records a successful server in RecentlyServerDataBase under the key from getKey().
 */
package com.tencent.wns.session;

import com.tencent.base.os.Http;
import com.tencent.base.os.info.AccessPoint;
import com.tencent.base.os.info.NetworkDash;
import com.tencent.base.os.info.ServiceProvider;
import com.tencent.base.os.info.WifiDash;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.IpInfo;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.network.DomainManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class MutiServerManager extends IServerManager {

    // ----------------------------------------------------------------------------
    // Static

    private static final String LOG_TAG = "MutiServerManager";

    private static MutiServerManager sServerMgr = null;

    /**
     * Lazily creates the single instance; the method is synchronized, so concurrent first calls
     * still produce one object.
     */
    public static synchronized IServerManager Instance() {
        if (sServerMgr == null) {
            sServerMgr = new MutiServerManager();
        }
        return sServerMgr;
    }

    // ----------------------------------------------------------------------------
    // Variable

    private int[] mPort;
    /**
     * Last BSSID seen by reset; comparing against it detects a move to another wifi network while
     * the APN name stays the same.
     */
    private String mWifiBSSID;
    /**
     * Starts at 80 and is overwritten by initPort with the CdnPort setting.
     */
    private int mCdnPort;

    /**
     * Remembered servers, either loaded from the database for the current network key or built by
     * save with server type 3; in the foreground, reset returns them ahead of the lists.
     */
    private ServerProfile mRecentlyTcpServerProfile;
    private ServerProfile mRecentlyHttpServerProfile;
    /**
     * Time of the last save, or the stored time loaded with the remembered servers; isNeedReset
     * measures its intervals from here.
     */
    private long mTimeStamp;
    /**
     * Starts as the NONE access point name, so the first reset sees a change and loads stored
     * servers unless the current name equals it.
     */
    private String mApn;
    /**
     * Number of TCP and HTTP servers in one batch from reset or getNext; read once here and cast
     * from long.
     */
    private int mTcpSessionNum;
    private int mHttpSessionNum;

    /**
     * Host used for the type-4 domain entries, one per port.
     */
    private String mDomainIP;
    private String mOptiIP;
    private String mBackupIP;
    private String mCdnIP;

    // protocol 1 = tcp, 2 = http
    private List<ServerProfile> mTcpServerList;
    /**
     * HTTP candidates; built like the TCP list but with protocol 2 and a CDN entry at the end.
     */
    private List<ServerProfile> mHttpServerList;
    /**
     * Index of the next entry to hand out; equal to the list size once the list is used up.
     */
    private int mTcpServerListIndex;
    private int mHttpServerListIndex;
    /**
     * Set by reset; while true, reset skips the remembered servers and save rewrites its record
     * even when the profile is unchanged.
     */
    private boolean mIsInBackGroud;

    /**
     * Only fills the ports and addresses; both lists stay empty until reset builds them.
     */
    private MutiServerManager() {
        mPort = null;
        mWifiBSSID = null;
        mCdnPort = 80;

        mRecentlyTcpServerProfile = null;
        mRecentlyHttpServerProfile = null;
        mTimeStamp = 0;
        mApn = AccessPoint.NONE.getName();

        initPort();
        mTcpSessionNum = (int) ConfigManager.getInstance().getSetting().getLong("TcpParallelConnCount");
        mHttpSessionNum = (int) ConfigManager.getInstance().getSetting().getLong("HttpParallelConnCount");

        mTcpServerList = new ArrayList<ServerProfile>();
        mHttpServerList = new ArrayList<ServerProfile>();
        mTcpServerListIndex = 0;
        mHttpServerListIndex = 0;

        mDomainIP = "access.example";
        IpInfo info = ConfigManager.getInstance().getIpInfoManager().getDefaultIPInfo();
        // Falls back to a fixed host when IpInfoManager has no default entry; the backup IP below
        // uses the same fallback.
        mOptiIP = (info == null) ? "access.example" : info.getIp();
        info = ConfigManager.getInstance().getIpInfoManager().getBackupServerIP();
        mBackupIP = (info == null) ? "access.example" : info.getIp();
        mCdnIP = "cdn-access.example";
        mRecentlyTcpServerProfile = null;
        mRecentlyHttpServerProfile = null;
        mIsInBackGroud = false;
    }

    // ----------------------------------------------------------------------------
    /** ReSet Server list before connect server. */
    private void initTcpServerList() {
        // The cursor must go back to 0 together with the clear, or getNextTcpProfile would start
        // past the new entries.
        mTcpServerList.clear();
        mTcpServerListIndex = 0;

        // optimal server: by operator, or the wifi optimal server
        if (NetworkDash.getProvider().getName() == ServiceProvider.CHINA_MOBILE.getName()
                || NetworkDash.getProvider().getName() == ServiceProvider.CHINA_UNICOM.getName()
                || NetworkDash.getProvider().getName() == ServiceProvider.CHINA_TELECOM.getName()) {
            // On one of the three listed carriers, the optimal IP is tried on every configured
            // port as type 1; with the four default ports this adds 4 entries.
            for (int i = 0; i < mPort.length; ++i) {
                ServerProfile tcpOpimalProfile = new ServerProfile(mOptiIP, mPort[i], 1, 1);
                mTcpServerList.add(tcpOpimalProfile);
            }
        } else {
            // On any other network, only wifi gets an optimal entry: at most one, using the wifi
            // optimal server's own port.
            if (NetworkDash.isWifi()) {
                IpInfo WifiOptimalServer = ConfigManager.getInstance().getIpInfoManager().getWifiOptimalServer();
                if (WifiOptimalServer != null) {
                    ServerProfile tcpOpimalProfile = new ServerProfile(WifiOptimalServer.ip, WifiOptimalServer.port,
                            1, 1);
                    mTcpServerList.add(tcpOpimalProfile);
                }
            }
        }

        // domain server
        for (int i = 0; i < mPort.length; ++i) {
            // Domain entries are added on every network, one per port.
            ServerProfile tcpDomainProfile = new ServerProfile(mDomainIP, mPort[i], 1, 4);
            mTcpServerList.add(tcpDomainProfile);
        }

        // backup server
        if (mBackupIP != null && !mBackupIP.equals(mOptiIP)) {
            // The backup IP is skipped when it equals the optimal IP, so the same address is not
            // listed twice. Example: a carrier network with default ports gives 4 optimal, 4
            // domain and 4 backup entries, 12 in total.
            for (int i = 0; i < mPort.length; ++i) {
                ServerProfile profile = new ServerProfile(mBackupIP, mPort[i], 1, 5);
                mTcpServerList.add(profile);
            }
        }
    }

    /** ReSet Server list before connectServer. */
    private void initHttpServerList() {
        mHttpServerList.clear();
        mHttpServerListIndex = 0;

        // optimal server: by operator, or the wifi optimal server
        if (NetworkDash.getProvider().getName() == ServiceProvider.CHINA_MOBILE.getName()
                || NetworkDash.getProvider().getName() == ServiceProvider.CHINA_UNICOM.getName()
                || NetworkDash.getProvider().getName() == ServiceProvider.CHINA_TELECOM.getName()) {
            for (int i = 0; i < mPort.length; ++i) {
                // Same order and types as the TCP list, but with protocol 2.
                ServerProfile httpOpimalProfile = new ServerProfile(mOptiIP, mPort[i], 2, 1);
                mHttpServerList.add(httpOpimalProfile);
            }
        } else {
            if (NetworkDash.isWifi()) {
                IpInfo WifiOptimalServer = ConfigManager.getInstance().getIpInfoManager().getWifiOptimalServer();
                if (WifiOptimalServer != null) {
                    ServerProfile httpOpimalProfile = new ServerProfile(WifiOptimalServer.ip, WifiOptimalServer.port,
                            2, 1);
                    mHttpServerList.add(httpOpimalProfile);
                }
            }
        }

        // domain name server
        for (int i = 0; i < mPort.length; ++i) {
            ServerProfile httpDomainProfile = new ServerProfile(mDomainIP, mPort[i], 2, 4);
            mHttpServerList.add(httpDomainProfile);
        }

        // backup server
        if (mBackupIP != null && !mBackupIP.equals(mOptiIP)) {
            for (int i = 0; i < mPort.length; ++i) {
                ServerProfile profile = new ServerProfile(mBackupIP, mPort[i], 2, 5);
                mHttpServerList.add(profile);
            }
        }

        // CDN server is added last
        ServerProfile httpCDNProfile = new ServerProfile(mCdnIP, mCdnPort, 2, 6);
        // The single CDN entry uses mCdnPort rather than mPort and comes last, so a batch reaches
        // it only after every other HTTP entry.
        mHttpServerList.add(httpCDNProfile);
    }

    /**   remove the recently every type server from iplist. */
    private void removeRecentlyServer() {
        // recently tcp
        if (mRecentlyTcpServerProfile != null
                && mRecentlyTcpServerProfile.getProtocol() == 1) {
            // Removes only the first entry that equals the remembered server under
            // ServerProfile.equals, so a later batch does not retry it.
            for (int i = 0; i < mTcpServerList.size(); ++i) {
                if (mRecentlyTcpServerProfile.equals(mTcpServerList.get(i))) {
                    mTcpServerList.remove(i);
                    break;
                }
            }
        }

        // recently http
        if (mRecentlyHttpServerProfile != null
                && mRecentlyHttpServerProfile.getProtocol() == 2) {
            // Same removal for the HTTP list.
            for (int i = 0; i < mHttpServerList.size(); ++i) {
                if (mRecentlyHttpServerProfile.equals(mHttpServerList.get(i))) {
                    mHttpServerList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * ReSet Server list before connectServer.
     * @param isBackGroud 是否处在后台模式
     * @return ServerProfile[] 最有可能成功的server以及后备server
     */
    @Override
    public ServerProfile[] reset(boolean isBackGroud) {
        // Either the APN name or the wifi/ethernet marker; this is compared case-insensitively
        // with mApn.
        String currentApn = NetworkDash.getApnNameOrWifiOrEthernet();

        // 1. if APN changed we will reloading the recently use server to connect
        if (!mApn.equalsIgnoreCase(currentApn)) {
            // On an APN change, the remembered servers are reloaded for the new network's key, and
            // the optimal and backup IPs are read again.
            mApn = currentApn;
            updateRecentlyServerProfile();

            IpInfo info = ConfigManager.getInstance().getIpInfoManager().getDefaultIPInfo();
            mOptiIP = (info == null) ? "access.example" : info.getIp();
            info = ConfigManager.getInstance().getIpInfoManager().getBackupServerIP();
            mBackupIP = (info == null) ? "access.example" : info.getIp();
        }
        // 2. If apn is wifi,we will check the bssid.
        else if (NetworkDash.isWifi()) {
            // Only a non-null BSSID that differs from the stored one counts as a change, so a null
            // reading keeps the current remembered servers.
            String curBssid = WifiDash.getBSSID();
            if (curBssid != null && !curBssid.equals(mWifiBSSID)) {
                mWifiBSSID = WifiDash.getBSSID();
                updateRecentlyServerProfile();
                IpInfo info = ConfigManager.getInstance().getIpInfoManager().getDefaultIPInfo();
                mOptiIP = (info == null) ? "access.example" : info.getIp();
                info = ConfigManager.getInstance().getIpInfoManager().getBackupServerIP();
                mBackupIP = (info == null) ? "access.example" : info.getIp();
            }
        }

        // 3.ReSet Server List
        initPort();
        // Lists are rebuilt on every reset, after initPort, so port setting changes take effect
        // and both cursors restart at 0.
        initTcpServerList();
        initHttpServerList();

        // 4.ReSet Server for connect
        mIsInBackGroud = isBackGroud;
        // In the foreground, one remembered server is returned instead of a batch, with TCP
        // preferred over HTTP; the lists were already stripped of the remembered entries for later
        // getNext calls.
        if (!mIsInBackGroud) {
            // 4.1 选择使用最近的tcp
            removeRecentlyServer();
            if (mRecentlyTcpServerProfile != null) {
                ServerProfile[] servers = new ServerProfile[1];
                servers[0] = mRecentlyTcpServerProfile;
                WnsLog.i(LOG_TAG, "reset isBackGroud = " + isBackGroud + ",has recently tcp server" + mRecentlyTcpServerProfile);
                return servers;
            }

            // 4.2选择最近的http
            else if (mRecentlyHttpServerProfile != null) {
                ServerProfile[] servers = new ServerProfile[1];
                servers[0] = mRecentlyHttpServerProfile;
                WnsLog.i(LOG_TAG, "reset isBackGroud = " + isBackGroud + ",has recently http server" + mRecentlyHttpServerProfile);
                return servers;
            }
        }

        //4.3 只有都没有，采取轮询的方式
        ServerProfile[] servers = new ServerProfile[mTcpSessionNum + mHttpSessionNum];
        for (int i = 0; i < mTcpSessionNum; ++i) {
            servers[i] = getNextTcpProfile();
        }

        for (int i = 0; i < mHttpSessionNum; ++i) {
            servers[mTcpSessionNum + i] = getNextHttpProfile();
        }

        WnsLog.i(LOG_TAG, "reset isBackGroud = " + isBackGroud +
                ",has no recently server, so try " + mTcpSessionNum + "+" + mHttpSessionNum + ",{"
                + Arrays.toString(servers) + "}");
        return servers;
    }

    /** isNeedReset. */
    @Override
    public boolean isNeedReset() {
        // This returns true only when a remembered server exists and its interval has passed since
        // mTimeStamp. mTimeStamp comes from the stored data, or from the last save of a connected
        // server.
        if (mRecentlyTcpServerProfile != null || mRecentlyHttpServerProfile != null) {
            long now = System.currentTimeMillis();
            // no tcp server connected,we retry to connect tcp server periodically
            if (mRecentlyTcpServerProfile == null) {
                // With only an HTTP server remembered, the NoneTcpRetryInterval setting applies;
                // otherwise UpdateOptimumIpInterval does.
                return (now - mTimeStamp) >= ConfigManager.getInstance().getSetting().getLong("NoneTcpRetryInterval");
            }

            return (now - mTimeStamp) >= ConfigManager.getInstance().getSetting().getLong("UpdateOptimumIpInterval");
        }
        return false;
    }

    // ----------------------------------------------------------------------------
    /**
     * getNext
     * @param serverProfile
     * @param failReason
     * @return ServerProfile[] suggestion servers
     */
    @Override
    public ServerProfile[] getNext(ServerProfile serverProfile, int failReason) {
        // A null result means there is nothing to try, either because no failed server was given
        // or because the network is down.
        if (serverProfile == null) {
            WnsLog.e(LOG_TAG, "getNext serverProfile == null!!!");
            return null;
        }

        if (!NetworkDash.isAvailable()) {
            WnsLog.e(LOG_TAG, "getNext Network is not available!!!");
            return null;
        }

        WnsLog.i(LOG_TAG, "getNext failserver info:" + serverProfile + ",failReason = " + failReason);
        // 1.tcp failed
        if (serverProfile.getProtocol() == 1) {
            // 1.1 the recently server failed (server type 3 or 8)
            if (serverProfile.getServerType() == 3
                    || serverProfile.getServerType() == 8) {
                // retry tcp together with the recently http server
                if (mRecentlyHttpServerProfile != null) {
                    // A failed remembered TCP server, when an HTTP server is also remembered,
                    // gives the next mTcpSessionNum TCP entries plus that HTTP server in the last
                    // slot.
                    ServerProfile[] servers = new ServerProfile[mTcpSessionNum + 1];
                    for (int i = 0; i < mTcpSessionNum; ++i) {
                        servers[i] = getNextTcpProfile();
                    }
                    servers[mTcpSessionNum] = mRecentlyHttpServerProfile;

                    for (int i = 0; i < servers.length; ++i) {
                        WnsLog.i(LOG_TAG, "getNext recently tcp failed,and has rencently http server,"
                                + "so try " + mTcpSessionNum + "+1"
                                + ", server No." + i + ":" + servers[i]);
                    }
                    return servers;
                }
                // try tcp and http servers
                else {
                    // Without a remembered HTTP server, the batch has the same shape as in reset,
                    // taken from the current cursor positions.
                    ServerProfile[] servers = new ServerProfile[mTcpSessionNum + mHttpSessionNum];
                    for (int i = 0; i < mTcpSessionNum; ++i) {
                        servers[i] = getNextTcpProfile();
                    }

                    for (int i = 0; i < mHttpSessionNum; ++i) {
                        servers[mTcpSessionNum + i] = getNextHttpProfile();
                    }

                    for (int i = 0; i < servers.length; ++i) {
                        WnsLog.i(LOG_TAG, "getNext recently tcp failed,and has no rencently http server,"
                                + "so try " + mTcpSessionNum + "+" + mHttpSessionNum
                                + ", server No." + i + ":" + servers[i]);
                    }
                    return servers;
                }
            }

            // 1.2 try next
            else {
                // An ordinary TCP failure gets exactly one next TCP entry, or null once the cursor
                // has reached the end of the list.
                if (mTcpServerListIndex == mTcpServerList.size()) {
                    WnsLog.i(LOG_TAG, "getNext no tcp server to try");
                    return null;
                }
                ServerProfile[] servers = new ServerProfile[1];
                servers[0] = getNextTcpProfile();
                WnsLog.i(LOG_TAG, "getNext get tcp server," + servers[0]);
                return servers;
            }
        }

        // 2.http failed
        else if (serverProfile.getProtocol() == 2) {
            // 2.1 the recently server failed (server type 3 or 8)
            if (serverProfile.getServerType() == 3
                    || serverProfile.getServerType() == 8) {
                // A failed remembered HTTP server gives the next mHttpSessionNum HTTP entries;
                // slots past the end of the list are null.
                ServerProfile[] servers = new ServerProfile[mHttpSessionNum];
                for (int i = 0; i < mHttpSessionNum; ++i) {
                    servers[i] = getNextHttpProfile();
                }

                for (int i = 0; i < servers.length; ++i) {
                    WnsLog.i(LOG_TAG, "getNext recently http failed,"
                            + "so try " + mHttpSessionNum + " http server"
                            + ", server No." + i + ":" + servers[i]);
                }
                return servers;
            }

            // 2.2 if apn is wap and no proxy is set, try the wap proxy server
            else if (NetworkDash.isWap() && serverProfile.getProxyIP() == null) {
                // Changes the caller's profile itself by adding the default HTTP proxy; if the
                // same profile fails again, its proxy is no longer null, so it goes to step 2.3.
                serverProfile.setProxyIP(Http.HttpProxy.Default.getHost());
                serverProfile.setPorxyPort(Http.HttpProxy.Default.getPort());
                ServerProfile servers[] = new ServerProfile[1];
                servers[0] = serverProfile;
                WnsLog.i(LOG_TAG, "getNext http server failed,and is wap network,"
                        + "so try  :" + serverProfile);
                return servers;
            }

            // 2.3  try next
            else {
                ServerProfile[] servers = new ServerProfile[1];
                // As with TCP, a null result tells the caller that the HTTP list is used up.
                if (mHttpServerListIndex == mHttpServerList.size()) {
                    WnsLog.i(LOG_TAG, "getNext no http server to try");
                    return null;
                }
                servers[0] = getNextHttpProfile();
                WnsLog.i(LOG_TAG, "getNext get http server," + servers[0]);
                return servers;
            }
        }
        // Reached only for protocols other than 1 and 2.
        return null;
    }

    // ----------------------------------------------------------------------------

    private String getKey() {
        // The key for the current network is the APN name on mobile, the BSSID on wifi, and fixed
        // strings otherwise; on mobile or wifi it can be null, and callers check for that.
        String key;
        if (NetworkDash.isMobile()) {
            key = NetworkDash.getApnName();
        } else if (NetworkDash.isWifi()) {
            key = WifiDash.getBSSID();
        } else if (NetworkDash.isEthernet()) {
            key = "ethernet";
        } else {
            key = "other";
        }
        return key;
    }

    /** Saves a successfully connected server as the recently used one. */
    @Override
    public boolean save(ServerProfile serverProfile) {
        // 1.server types 7 and 9 are not saved
        if (serverProfile == null || serverProfile.getServerType() == 7
                || serverProfile.getServerType() == 9) {
            // A null profile, or one with server type 7 or 9, is rejected without touching the
            // remembered servers.
            return false;
        }

        // 2.retrieve the ip using local dns cache
        serverProfile.setServerIP(DomainManager.Instance().queryDomainIP(serverProfile.getServerIP()));

        // 3.set the recently ServerProfile
        if (serverProfile.getProtocol() == 1) {
            // In the foreground, the same TCP server already remembered returns true early,
            // leaving the stored record and mTimeStamp unchanged.
            if (!mIsInBackGroud && mRecentlyTcpServerProfile != null
                    && mRecentlyTcpServerProfile.equals(serverProfile)) {
                return true;
            }
            // The saved profile is a new copy typed 3, so a later failure of it is recognised in
            // getNext as a remembered-server failure.
            mRecentlyTcpServerProfile = new ServerProfile(serverProfile.getServerIP()
                    , serverProfile.getServerPort()
                    , serverProfile.getProxyIP()
                    , serverProfile.getPorxyPort()
                    , serverProfile.getProtocol()
                    , 3);
        } else if (serverProfile.getProtocol() == 2) {
            if (!mIsInBackGroud && mRecentlyHttpServerProfile != null
                    && mRecentlyHttpServerProfile.equals(serverProfile)) {
                return true;
            }
            mRecentlyHttpServerProfile = new ServerProfile(serverProfile.getServerIP()
                    , serverProfile.getServerPort()
                    , serverProfile.getProxyIP()
                    , serverProfile.getPorxyPort()
                    , serverProfile.getProtocol()
                    , 3);
        } else {
            return false;
        }

        // 4.save
        String key = getKey();
        // When the key is null, the in-memory remembered servers are already updated but nothing
        // is persisted.
        if (key == null) {
            WnsLog.e(LOG_TAG, "save key == null!!!");
            return false;
        }
        WnsLog.i(LOG_TAG, "save key = " + key + ", server profile = " + serverProfile);

        RecentlyServerDataBase recentlyServerDB = RecentlyServerDataBase.getInstance();

        // The existing record is reused, so the record stores the current remembered TCP and HTTP
        // servers together.
        RecentlyServerData data = recentlyServerDB.getData(key);
        if (data == null) {
            data = new RecentlyServerData();
        }

        data.setRecentlyTcpServerProfile(mRecentlyTcpServerProfile);
        data.setRecentlyHttpServerProfile(mRecentlyHttpServerProfile);
        // Refreshing the timestamp restarts the isNeedReset intervals.
        mTimeStamp = System.currentTimeMillis();
        data.setTimeStamp(mTimeStamp);
        recentlyServerDB.setData(key, data);

        return true;
    }

    /**  根据当前mApn,mWifiBSSID更新mRecentlyServerProfile。*/
    private void updateRecentlyServerProfile() {
        // Cleared first, so a network with no key or no stored record leaves nothing remembered;
        // mTimeStamp keeps its old value in that case.
        mRecentlyTcpServerProfile = null;
        mRecentlyHttpServerProfile = null;

        String key = getKey();
        if (key == null) {
            WnsLog.e(LOG_TAG, "updateRecentlyServerProfile key == null!!!");
            return;
        }
        WnsLog.i(LOG_TAG, "updateRecentlyServerProfile key = " + key);

        RecentlyServerDataBase recentlyServerDB = RecentlyServerDataBase.getInstance();

        RecentlyServerData data = recentlyServerDB.getData(key);
        if (data != null) {
            mRecentlyTcpServerProfile = data.getRecentlyTcpServerProfile();
            mRecentlyHttpServerProfile = data.getRecentlyHttpServerProfile();
            mTimeStamp = data.getTimeStamp();
        }
    }

    private void initPort() {
        // Reads accPort as a comma-separated list; if the setting is missing, mPort keeps whatever
        // it held before, and the defaults below apply when it was null.
        boolean suc = true;
        String accPort = (String) ConfigManager.getInstance().getSetting().getObject("accPort", null);
        if (accPort != null) {
            String[] portList = null;
            try {
                portList = accPort.split(",");
            } catch (PatternSyntaxException exe) {
                suc = false;
            }
            if (portList != null) {
                // One slot per piece; a piece that is not an integer stops parsing and the
                // defaults are used instead. Example: "80,abc" gives 80, 443, 8080, 14000.
                mPort = new int[portList.length];
                int count = 0;
                for (String port : portList) {
                    try {
                        mPort[count++] = Integer.parseInt(port);
                    } catch (NumberFormatException exe) {
                        suc = false;
                        break;
                    }
                }
            }
        }

        // fall back to the default ports
        if (mPort == null || mPort.length <= 0 || suc == false) {
            mPort = new int[4];
            mPort[0] = 80;
            mPort[1] = 443;
            mPort[2] = 8080;
            mPort[3] = 14000;
        }
        // CdnPort is read again on every call, even when the port list did not change.
        mCdnPort = (int) ConfigManager.getInstance().getSetting().getLong("CdnPort");
    }

    /** getNextTCPProfile. */
    private ServerProfile getNextTcpProfile() {
        // Returns null once the list is used up; the cursor only moves when an entry is returned.
        if (mTcpServerListIndex == mTcpServerList.size()) {
            return null;
        } else {
            return mTcpServerList.get(mTcpServerListIndex++);

        }
    }

    /**  getNextHttpProfile. */
    private ServerProfile getNextHttpProfile() {
        if (mHttpServerListIndex == mHttpServerList.size()) {
            return null;
        } else {
            return mHttpServerList.get(mHttpServerListIndex++);
        }
    }

    @Override
    public boolean isSupport() {
        // This manager is always reported as supported.
        return true;
    }
}
