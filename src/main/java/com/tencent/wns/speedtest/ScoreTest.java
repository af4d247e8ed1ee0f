/*
 * Measures TCP round-trip time to one candidate server per operator value, plus the server last
 * used on the current network, and makes the fastest one the remembered server when the remembered
 * one is clearly slower. start builds the candidate list on the caller's thread, then hands it to
 * one pool task. That task calls testServer on each candidate with a fresh echo request, sums the
 * connect, send and receive times, and picks the cheapest successful candidate. The remembered
 * server is read from and written to RecentlyServerDataBase under the network key from getKey, so
 * nothing is tested when no key can be formed. start sets mRecentlyIP and mRencentlyPort before it
 * submits the task, and the task reads them. Each completed run ends with one report from
 * statistic.
 */
package com.tencent.wns.speedtest;

import com.tencent.base.data.Convert;
import com.tencent.base.os.WnsThreadPool;
import com.tencent.base.os.info.NetworkDash;
import com.tencent.base.os.info.WifiDash;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.access.Statistic;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.IpInfo;
import com.tencent.wns.data.protocol.EchoRequest;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.LANRITIX.WnsReportTestIpInfo;
import com.tencent.wns.jce.LANRITIX.WnsSpeedLatencyInfo;
import com.tencent.wns.session.RecentlyServerData;
import com.tencent.wns.session.RecentlyServerDataBase;
import com.tencent.wns.session.ServerProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ScoreTest {
    private static final short HSCode_ReadError = -1002;

    private static final short HSCode_TCP_SUCC = 1;

    /**
     * Runs on the caller's thread only until the candidate list is built and the task is queued.
     * The measuring and any switch happen later on a pool thread, so this method returns before
     * any result exists.
     */
    public void start(long Uin) {
        mUin = Uin;
        ArrayList<WnsReportTestIpInfo> listReportTestIpInfo = new ArrayList<WnsReportTestIpInfo>();
        List<IpInfo> ipList = ConfigManager.getInstance().getIpInfoManager().getOptimumIPList();
        boolean[] hasChoosed = {false,false,false,false};
        for (final IpInfo ipInfo : ipList) {
            // Keeps only the first IP in the optimum list for each operator value 0 to 3, so at
            // most four configured candidates are tested. For example, two entries with operator 1
            // yield only the earlier one.
            if(ipInfo.operator<hasChoosed.length && !hasChoosed[ipInfo.operator]){
                hasChoosed[ipInfo.operator] = true;
            }else
                continue ;
            WnsReportTestIpInfo testIpInfo = new WnsReportTestIpInfo();
            // Each entry starts as HSCode_UNKNOWN with zero latencies. A candidate that is never
            // measured, such as one skipped when the echo package is null, keeps these values and
            // is ignored when choosing.
            testIpInfo.setRetCmd(HSCode_UNKNOWN);
            byte[] ip = Convert.strToIPv4(ipInfo.getIp());
            testIpInfo.setIp(Convert.bytesToInt(ip));
            testIpInfo.setPort((short)ipInfo.getPort());
            testIpInfo.latencyInfo = new WnsSpeedLatencyInfo(0,0,0,0);
            listReportTestIpInfo.add(testIpInfo);
        }
        String key = getKey();
        if (key == null) {
            WnsLog.e(TAG, "get RecentlyServerProfile key == null!!!");
        } else {
            WnsLog.i(TAG, "get RecentlyServerProfile key = " + key);
            RecentlyServerDataBase recentlyServerDB = RecentlyServerDataBase.getInstance();
            RecentlyServerData data = recentlyServerDB
                    .getData(key);
            ServerProfile recentlyTcpServerProfile = null;
            if (data != null) {
                recentlyTcpServerProfile = data.getRecentlyTcpServerProfile();
            }
            if (recentlyTcpServerProfile != null) {
                mRecentlyIP = recentlyTcpServerProfile.getServerIP();
                int recentlyIP = Convert.bytesToInt(Convert.strToIPv4(mRecentlyIP));
                mRencentlyPort = (short) recentlyTcpServerProfile.getServerPort();
                boolean bFind = false;
                for (WnsReportTestIpInfo ipinfo : listReportTestIpInfo) {
                    // Matches on address only, so the remembered server is not added again when
                    // its IP already appears, even if it uses a different port.
                    if (ipinfo != null && ipinfo.ip == recentlyIP) {
                        bFind = true;
                        break;
                    }
                }

                if (!bFind) {
                    WnsReportTestIpInfo testIpInfo = new WnsReportTestIpInfo();
                    testIpInfo.setRetCmd(HSCode_UNKNOWN);
                    testIpInfo.setIp(recentlyIP);
                    testIpInfo.setPort(mRencentlyPort);
                    testIpInfo.latencyInfo = new WnsSpeedLatencyInfo(0,0,0,0);
                    listReportTestIpInfo.add(testIpInfo);
                }
            }

            // Tests run one after another on a single pool thread. Each can wait up to the 30 s
            // connect timeout plus 20 s per read, so one run can take minutes.
            WnsThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    WnsLog.w(TAG, "ScoreTest begin size = " + listReportTestIpInfo.size());
                    for (WnsReportTestIpInfo info : listReportTestIpInfo) {
                        try {
                            // A new echo package is built for every server. Any exception that
                            // escapes is only logged, and the entry keeps whatever result code was
                            // already set.
                            testServer(info, buildEchoPackage());
                        } catch (Exception e) {
                            WnsLog.w(TAG, "speed test fail");
                        }
                    }

                    
                    String detail = "scrore test result : ";
                    int index = 0;
                    // Starts at 30000 + 20000 = 50000 ms. Only a successful candidate that costs
                    // less replaces it, and the remembered IP and port stay the default choice.
                    long minTimecost = testSpeedConnTime+testSpeedReqTimeOut;//if ip cannot be connected,use this value to judge
                    String minTimecostIP = mRecentlyIP;
                    short minTimecostPort = mRencentlyPort;
                    long rencentlyTimecost = 0;
                    for (WnsReportTestIpInfo info : listReportTestIpInfo) {
                        index++;
                        // The latency counted is connect + upstream + downstream. The accepy value
                        // is left out because downstream already covers the whole read from the
                        // first header byte.
                        long timecost = info.getLatencyInfo().getConect() + info.getLatencyInfo().getUpstream() + info.getLatencyInfo().getDownstram();
                        detail += "NO."+index+": ip = "+Convert.intToIPv4_Reverse(info.ip)+",port = "+info.port+",timecost = "+timecost+"ms;";
                        if (info.getRetCmd() == HSCode_TCP_SUCC) {// TCP_SUCC
                            if(timecost < minTimecost){
                                minTimecost = timecost;
                                minTimecostIP = Convert.intToIPv4_Reverse(info.ip);
                                minTimecostPort = info.port;
                            }
                            // The remembered server's cost is taken only when its test succeeded.
                            // If it failed, or no remembered server exists (mRecentlyIP is ""),
                            // rencentlyTimecost stays 0 and cost becomes zero or negative, so no
                            // switch happens.
                            if(mRecentlyIP.equals(Convert.intToIPv4_Reverse(info.ip))){
                                rencentlyTimecost = timecost;
                            }
                        }
                    }
                    
                    // Worked example: remembered server 260 ms, best server 140 ms, cost 120 >
                    // 100, so the profile is rewritten. When the remembered server is itself the
                    // best, cost is 0.
                    long cost = rencentlyTimecost-minTimecost;
                    boolean isChange = false;
                    if (cost > 100) {// switch when the recent server is more than 100 ms slower than the best one
                        // The key is read again because the network may have changed while the
                        // tests ran. If it is now null, the method returns before statistic, so
                        // this run sends no report.
                        String key = getKey();
                        if (key == null) {
                            WnsLog.e(TAG, "save RecentlyServerProfile key == null!!!");
                            return;
                        } else {
                            WnsLog.i(TAG, "save RecentlyServerProfile key = " + key);
                            RecentlyServerDataBase recentlyServerDB = RecentlyServerDataBase
                                    .getInstance();
                            RecentlyServerData data = recentlyServerDB
                                    .getData(key);
                            if (data != null) {
                                ServerProfile recentlyTcpServerProfile = data.getRecentlyTcpServerProfile();
                                if (recentlyTcpServerProfile != null) {
                                    // The existing profile object is updated in place and saved
                                    // back under the key. A switch is recorded only when both the
                                    // stored data and its TCP profile are present.
                                    recentlyTcpServerProfile.setServerIP(minTimecostIP);
                                    recentlyTcpServerProfile.setmServerPort(minTimecostPort);
                                    recentlyTcpServerProfile.setServerType(8);
                                    data.setRecentlyTcpServerProfile(recentlyTcpServerProfile);
                                    recentlyServerDB.setData(key,
                                            data);
                                    isChange = true;
                                }
                            }
                        }
                    }
                    statistic(isChange,detail);
                    WnsLog.w(TAG, "ScoreTest end and report "+detail);
                }
            }
            );
        }
    }

    /**
     * Returns true and sets HSCode_TCP_SUCC only after a full reply with a valid header arrives.
     * Each failure path sets a result code that records the phase or kind of error. The latency
     * fields of info are filled in as each phase completes, so a failed test keeps the timings
     * measured before the failure.
     */
    private boolean testServer(WnsReportTestIpInfo info, byte[] ping){
        SpeedTest.TestState currentState = SpeedTest.TestState.UNKNOW;
        Socket socket = new Socket();
        if (ping != null) {
            try {
                String ip = Convert.IPv4ToStr(Convert.intToBytes(info.ip));
                WnsLog.i(TAG, new StringBuilder().append("score test IP = ").append(ip).append(" port = ").append(info.port).toString());
                InetSocketAddress socketAddress;
                long begin = System.currentTimeMillis();
                // A non-zero ip must form a valid dotted quad. Zero means the entry has no
                // address, and the name in info.domain is resolved instead.
                if (info.ip != 0) {
                    if (!isIpFormat(ip)) {
                        return false;
                    }
                    socketAddress = new InetSocketAddress(InetAddress
                            .getByAddress(Convert.intToBytes(info.ip)),
                            info.port);
                } else {
                    socketAddress = new InetSocketAddress(
                            InetAddress.getByName(info.domain), info.port);
                }
                currentState = SpeedTest.TestState.CONNECT;
                socket.connect(socketAddress, (int)testSpeedConnTime);
                // Connect time includes address resolution and the IP format check, because begin
                // is taken before them.
                info.latencyInfo.conect = (System.currentTimeMillis() - begin);
                socket.setSoTimeout((int)testSpeedReqTimeOut);
                OutputStream os = socket.getOutputStream();
                currentState = SpeedTest.TestState.WRITE;
                begin = System.currentTimeMillis();
                os.write(ping);
                os.flush();
                info.latencyInfo.upstream = (System.currentTimeMillis() - begin);
                byte[] headerBuffer = new byte[HEADER_LENGTH];
                InputStream is = socket.getInputStream();
                int readCount = 0;
                int headLength = 0;
                int ret;
                begin = System.currentTimeMillis();
                // Loops until all 8 header bytes arrive, since one read may return fewer.
                // readCount is shared with the body loop, and the check runs after each read: once
                // four reads have counted, the fifth is treated as a read error.
                do {
                    currentState = SpeedTest.TestState.READ;
                    ret = is.read(headerBuffer, headLength, HEADER_LENGTH - headLength);
                    info.latencyInfo.accepy = (System.currentTimeMillis() - begin);
                    if (ret < 0 || readCount > SOCKET_REWRITE_TIMES) {
                        WnsLog.e(TAG,
                                new StringBuilder().append("handleRead read package length = ").append(ret).toString());
                        info.setRetCmd(HSCode_ReadError);
                        return false;
                    }
                    readCount++;
                    headLength += ret;
                } while (headLength < HEADER_LENGTH);
                if (!isWNSHead(headerBuffer)) {
                    info.setRetCmd(HSCode_ReadError);
                    return false;
                }
                // The 4-byte value after the magic is the total packet length, header included.
                // The buffer is sized to it and the 8 header bytes are copied to its start. A
                // length below 8 or a negative one makes the allocation or copy throw, and the
                // generic handler records HSCode_UNKNOWN.
                int extraLength = Convert.bytesToInt(headerBuffer, WNS_HEAD_LENGTH);
                if (extraLength > maxPacketSize) {
                    info.setRetCmd(HSCode_ErrContentLen);
                    return false;
                }
                byte[] totalBuffer = new byte[extraLength];
                System.arraycopy(headerBuffer, 0, totalBuffer, 0, headLength);
                do {
                    ret = is.read(totalBuffer, headLength, extraLength - headLength);
                    if (ret < 0 || readCount > SOCKET_REWRITE_TIMES) {
                        WnsLog.e(TAG, new StringBuilder().append("handleRead read package length = ").append(ret)
                                .toString());
                        info.setRetCmd(HSCode_ReadError);
                        return false;
                    }
                    readCount++;
                    headLength += ret;
                } while (headLength < extraLength);
                info.latencyInfo.downstram = (System.currentTimeMillis() - begin);
                info.setRetCmd(HSCode_TCP_SUCC);
                socket.close();
                // Cleared so the finally block does not close the socket a second time.
                socket = null;
                return true;
            } catch (UnknownHostException e) {
                info.setRetCmd(HSCode_UrlError);// unknown host exception
                WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
            } catch (SocketTimeoutException e) {
                info.setRetCmd(HSCode_ConnTimeout);
                WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
            } catch (SocketException e) {
                handleError(info,currentState);
                WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
            } catch (IOException e) {
                handleError(info,currentState);
                WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
            }
            catch (Exception e) {
                info.setRetCmd(HSCode_UNKNOWN);
                WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
            }
            catch (OutOfMemoryError e) {
                info.setRetCmd(HSCode_ReadError);
                WnsLog.e(TAG, "IP:" + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + " port = " + info.port, e);
            }
            finally {
                if (socket != null)
                    try {
                        socket.close();
                    } catch (IOException e) {
                        WnsLog.e(TAG, "close socket fail", e);
                    }
            }
        } else {
            // No request to send, so the unconnected socket is only closed and info keeps its
            // earlier result code.
            try {
                socket.close();
            } catch (IOException e) {
                WnsLog.e(TAG, "close socket fail", e);
            }
        }
        return false;
    }

    private byte[] buildEchoPackage() {
        // The payload size comes from the IPScoreEchoRequestSize setting, 1000 when unset, and
        // mUin identifies the user in the request.
        int bufSize = (int) ConfigManager.getInstance().getSetting()
                .getLong("IPScoreEchoRequestSize", 1000);
        return new EchoRequest(mUin, bufSize).executeRequest(0,
                true);
    }

    public boolean isIpFormat(String ip) {
        // Each octet must be 0 to 255, written as 25x, 2[0-4]x or an optional 0/1 with one or two
        // digits. matches requires the whole string to fit.
        String reg = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
        return ip.matches(reg);
    }

    /**
     * Compares the first three characters with W, N and S ignoring case, and requires the fourth
     * to be a NUL character.
     */
    private boolean isWNSHead(byte[] head) {
        boolean ret = false;
        if (head != null) {
            String temp = new String(head).substring(0, 4);
            String res = temp.toUpperCase();
            if (head != null && res.charAt(0) == 'W' && res.charAt(1) == 'N'
                    && res.charAt(2) == 'S' && res.charAt(3) == 0) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * CONNECT maps to HSCode_ConnTimeout, WRITE to HSCode_WriteError and READ to HSCode_ReadError.
     * UNKNOW, the state before connecting, falls to HSCode_UNKNOWN.
     */
    private void handleError(WnsReportTestIpInfo info, SpeedTest.TestState state) {
        switch (state) {
            case CONNECT:
                info.setRetCmd(HSCode_ConnTimeout);
                break;
            case WRITE:
                info.setRetCmd(HSCode_WriteError);
                break;
            case READ:
                info.setRetCmd(HSCode_ReadError);
                break;
            default:
                info.setRetCmd(HSCode_UNKNOWN);
                break;
        }
    }
    
    /**
     * Reports result code 571 when the remembered server was switched and 0 otherwise. The
     * remembered IP and port are sent as they were before any switch, and the report is delivered
     * and flushed at once rather than batched.
     */
    private void statistic(boolean isChange, String detail) {
        int errCode = 0;
        if (isChange) {
            errCode = 571;
        }

        Statistic statisticData = AccessCollector.getInstance().create();
        statisticData.setValue(Statistic.CommandId,
                "wns.internal.iptest");
        statisticData.setValue(Statistic.ServerIP,mRecentlyIP);
        statisticData.setValue(Statistic.Port,mRencentlyPort);
        statisticData.setValue(Statistic.ToUIN,mUin);
        statisticData.setValue(Statistic.ResultCode_i, errCode);
        statisticData.setValue(Statistic.Detail,detail);
        AccessCollector.getInstance().collect(statisticData);
        AccessCollector.getInstance().forceDeliver();
        AccessCollector.getInstance().flush();
    }

    /**
     * The key names the network the remembered server belongs to: the APN on mobile, the access
     * point BSSID on Wi-Fi, and a fixed string on Ethernet. Any other network type gives null,
     * which disables both reading and saving.
     */
    private String getKey() {
        String key = null;
        if (NetworkDash.isMobile()) {
            key = NetworkDash.getApnName();
        } else if (NetworkDash.isWifi()) {
            key = WifiDash.getBSSID();
        } else if (NetworkDash.isEthernet()) {
            key = "ethernet";
        } else {
            WnsLog.i(TAG, new StringBuilder().append("Network(")
                    .append(NetworkDash.getType())
                    .append(") is unkown,so donot save recently IP").toString());
        }
        // An all-zero BSSID is discarded as if no key were available.
        if ("00:00:00:00:00:00".equals(key)) {
            key = null;
        }
        return key;
    }

    private static final short HSCode_UNKNOWN = 0;

    private static final short HSCode_HTTP_SUCC = 2;

    private static final short HSCode_WriteError = -1001;

    private static final short HSCode_ConnTimeout = -1003;

    private static final short HSCode_NotHttp = -1004;

    private static final short HSCode_ErrContentLen = -1005;

    private static final short HSCode_HandleStreamErr = -1006;

    private static final short HSCode_UrlError = -1007;

    private static final String TAG = "ScoreTest";

    private long mUin = 0;

    /**
     * Connect timeout in milliseconds, also part of the 50000 ms starting cost when choosing the
     * best server.
     */
    private long testSpeedConnTime = 30 * 1000;

    /**
     * Read timeout applied to every read after connecting.
     */
    private long testSpeedReqTimeOut = 20 * 1000;

    /**
     * Replies whose declared length exceeds 10 MiB are rejected with HSCode_ErrContentLen before
     * any buffer is allocated.
     */
    private long maxPacketSize = 10 * 1024 * 1024;

    private int HEADER_LENGTH = 8;

    /**
     * Byte offset of the length field inside the 8-byte header.
     */
    private int WNS_HEAD_LENGTH = 4;

    private int SOCKET_REWRITE_TIMES = 3;

    private int SOCKET_RECV_BUFFER = 100 * 1024;

    private int SOCKET_SEND_BUFFER = 100 * 1024;

    private String mRecentlyIP = "";

    /**
     * Default port used in the report when no remembered server was found.
     */
    private short mRencentlyPort = 80;

}
