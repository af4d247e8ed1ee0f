/*
 * Builds the business heartbeat and processes what comes back on it. The constructor picks the
 * anonymous or normal command from the uin, reads the device UID from TicketDB, and keeps the
 * connection info, the sham flag and the scene. getBusiData packs these values with the last push
 * time into a WnsCmdHeartBeat. buildExtraData attaches a config request whose cookies depend on
 * the scene. A reply can carry a push in its body, which goes to BusinessPush; a config response
 * in its extra attributes, which reaches the callback with code 548; and a reconnect flag that
 * makes SessionManager reconnect. After these, the callback receives a plain success with code 0.
 */
package com.tencent.wns.data.protocol;

import QMF_PROTOCAL.mobile_get_config_req;
import QMF_PROTOCAL.mobile_get_config_rsp;

import com.qq.jce.wup.UniAttribute;
import com.tencent.base.data.Convert;
import com.tencent.base.util.Utils;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.config.Operator;
import com.tencent.wns.data.Const;
import com.tencent.wns.data.push.BusinessPush;
import com.tencent.wns.data.push.PushFilter;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.LANRITIX.SdkConnMgrInfo;
import com.tencent.wns.jce.LANRITIX.WnsCmdHeartBeat;
import com.tencent.wns.session.SessionManager;
import com.tencent.wns.util.WupTool;
import com.tencent.wns.util.compress.CompressionFactory;
import com.tencent.wns.util.compress.ICompression;

/**
 * 业务心跳
 */
public class HeartBeatReqeust extends Request {

    private static final String TAG = "HeartBeatReqeust";
    /**
     * Read once at construction and sent both as raw bytes and as an ASCII string.
     */
    byte[] UID = null;
    private byte ipPrinciple = 4;
    private byte apnType = Operator.Unknown.operatorCode();
    private byte isBackground = 0;
    /**
     * Sent as the byte 1 or 0.
     */
    private boolean isShamHeartBeat = false;
    /**
     * The value of the reply's reconnect attribute that triggers a session reconnect.
     */
    private static final int NEEDRECONNECT = 1;

    /**
     * Selects which bit of the cookie scene flag buildExtraData checks. Any value outside 1 to 5
     * skips the check.
     */
    private byte mScene;

    public HeartBeatReqeust(long uin, byte ipPrinciple, byte apnType, byte isBackground, boolean isShamHeartBeat, byte scene) {
        super(uin);
        // 999 is the anonymous uin
        setCommand(uin == Const.Login.AnonymousUin ? "wns.anony.heartbeat" : "wns.heartbeat");
        UID = TicketDB.getDeviceUID(uin);

        this.ipPrinciple = ipPrinciple;
        this.apnType = apnType;
        this.isBackground = isBackground;
        this.isShamHeartBeat = isShamHeartBeat;
        this.mScene = scene;
    }

    /**
     * 心跳回包处理
     */
    @Override
    void requestSuccess(QmfDownstream wnsResponse) {
        if (wnsResponse == null) {
            return;
        }

        // A push in the body is handed to BusinessPush only when a callback is set.
        if (wnsResponse.BusiBuff != null && wnsResponse.BusiBuff.length > 0) {
            if (mCallback != null) {
                WnsLog.i(TAG, "heartbeat rsp has push");
                BusinessPush.Instance().handlePush(wnsResponse);
            }
        }

        if (wnsResponse.Extra != null && wnsResponse.Extra.length > 0) {
            UniAttribute attr = new UniAttribute();
            attr.decode(wnsResponse.Extra);

            mobile_get_config_rsp conf_info_rsp = null;

            // When the length key is present, a nonzero length means the conf_info_rsp bytes are
            // zip-compressed, and zero means they are plain wup bytes. Without the key, the
            // attribute already holds the decoded object.
            if (attr.containsKey("conf_info_rsp_len")) {
                int conf_rsp_len = (Integer) attr.get("conf_info_rsp_len");
                byte[] conf_rsp = (byte[]) attr.get("conf_info_rsp");

                if (conf_rsp_len != 0) {
                    ICompression compression = CompressionFactory.createCompression(CompressionFactory.METHOD.ZIP);
                    // If the factory returns no zip codec, conf_info_rsp stays null and no 548
                    // callback is made.
                    if (compression != null) {
                        byte[] unzipData = compression.decompress(conf_rsp);
                        conf_info_rsp = WupTool.decodeWup(mobile_get_config_rsp.class, unzipData);
                    }
                } else {
                    conf_info_rsp = WupTool.decodeWup(mobile_get_config_rsp.class, conf_rsp);
                }
            } else {
                conf_info_rsp = (mobile_get_config_rsp) attr.get("conf_info_rsp");
            }

            // 548: config response
            if (conf_info_rsp != null && mCallback != null) {
                mCallback.onDataSendSuccess(getResponseUin(), 548, conf_info_rsp, false);
            }

            // A missing reconnect attribute counts as 0, so no reconnect happens.
            int reconnect_flag = attr.containsKey("reconnect") ? (Integer) attr.get("reconnect") : 0;
            WnsLog.w(TAG, "get extra reconnect_flag = " + reconnect_flag);
            if (NEEDRECONNECT == reconnect_flag) {
                SessionManager.Instance().heartbeatReconnect(getUIN());
            }
        }

        // Recorded for every non-null reply, whatever the body and extra attributes held.
        statistic("wns.internal.heartbeat", wnsResponse, "protocol = " + getProtocol());

        if (mCallback != null) {
            // This plain success comes after any 548 callback, so one heartbeat reply can give the
            // callback two success calls.
            mCallback.onDataSendSuccess(getResponseUin(), 0, null, false);
        }
    }

    @Override
    void requestFailed(int errCode, String errMsg) {
        WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO) + String.format("[S:%d] ", getSeqNo()) + "HeartBeatReqeust Failed errCode = " + errCode);

        // 526: decrypt failed
        if (errCode == 526) {
            // For a decrypt failure the statistic carries WupTool's last error text in place of
            // the protocol.
            statistic("wns.internal.heartbeat", errCode, WupTool.getLastError());

            AccessCollector.getInstance().forceDeliver();
            AccessCollector.getInstance().flush();
        } else {
            statistic("wns.internal.heartbeat", errCode, "protocol = " + getProtocol());
        }

        // Unlike the handshake, the statistic is recorded before the callback is told.
        if (mCallback != null) {
            mCallback.onDataSendFailed(getResponseUin(), errCode, errMsg);
        }
    }

    @Override
    byte[] getBusiData() {
        WnsLog.i(TAG, String.format("[Session No:%d] ", mSessionNO) + String.format("[S:%d] ", getSeqNo()) + "getBusiData UID = " + Convert.bytesToASCIIString(UID) + ",anonyId=" + anonymousId);
        // The push time is looked up under the uin concatenated with BusinessPush.WNS_SHARE. The
        // long is cast to int when it is packed below.
        long pushTime = PushFilter.getInstance().getPushTime(getUIN() + BusinessPush.WNS_SHARE);

        WnsCmdHeartBeat hearBeatReq = new WnsCmdHeartBeat(
                UID,
                (int) pushTime,
                new SdkConnMgrInfo(ipPrinciple, apnType, isBackground),
                Convert.bytesToASCIIString(UID),
                (byte) (isShamHeartBeat ? 1 : 0),
                mScene);
        return WupTool.encodeWup(hearBeatReq);
    }

    @Override
    protected void buildExtraData(UniAttribute attr) {
        String config_cookies = null;

        // each scene 1..5 maps to a bit in the scene flag; a set bit suppresses the cookies
        int scencFlag = ConfigManager.getInstance().getConfigCookiesSceneFlag();
        // Example: scene 3 with a flag of 4 sends no cookies (null), while the same scene with a
        // flag of 0 sends the stored cookies. Every scene outside 1 to 5 always asks ConfigManager
        // for them.
        switch (mScene) {
            case 1: {
                if (!Utils.Bit.has(scencFlag, 1)) {
                    config_cookies = ConfigManager.getInstance().getConfigCookies();
                }
            }
            break;

            case 2: {
                if (!Utils.Bit.has(scencFlag, 2)) {
                    config_cookies = ConfigManager.getInstance().getConfigCookies();
                }
            }
            break;

            case 3: {
                if (!Utils.Bit.has(scencFlag, 4)) {
                    config_cookies = ConfigManager.getInstance().getConfigCookies();
                }
            }
            break;

            case 4: {
                if (!Utils.Bit.has(scencFlag, 8)) {
                    config_cookies = ConfigManager.getInstance().getConfigCookies();
                }
            }
            break;

            case 5: {
                if (!Utils.Bit.has(scencFlag, 16)) {
                    config_cookies = ConfigManager.getInstance().getConfigCookies();
                }
            }
            break;

            default:
                config_cookies = ConfigManager.getInstance().getConfigCookies();
                break;
        }

        // The config request is attached under conf_info_req even when the cookies are null.
        mobile_get_config_req req = new mobile_get_config_req(Request.getAppID(), mScene, config_cookies);
        attr.put("conf_info_req", req);
    }

    @Override
    public String toString() {
        // Used for log output. It shows only the sequence number, command, sham flag and anonymous
        // id.
        StringBuilder sb = new StringBuilder();
        sb.append(" seqNO = ").append(this.getSeqNo());
        sb.append(" command = ").append(getCommand());
        sb.append(" isShamHeartBeat = ").append(isShamHeartBeat);
        sb.append(" anonyId=").append(anonymousId);
        return sb.toString();
    }
}
