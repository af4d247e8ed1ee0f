/*
 * Builds the wns.handshake request and interprets its reply. The constructor stores the redirect
 * flag and three connection-manager bytes, and getBusiData later packs them into a
 * WnsCmdHandShakeReq encoded with WupTool. The request layer sends that body through an
 * EmptyCryptor. On success the callback is told first; the reply body is then decoded to learn
 * whether the server sent a redirect address, and only that outcome is recorded through statistic.
 * On failure the callback is told and the error is recorded, and error 526 also makes the
 * AccessCollector deliver and flush.
 */
package com.tencent.wns.data.protocol;

import com.tencent.base.data.Convert;
import com.tencent.wns.access.AccessCollector;
import com.tencent.wns.config.Operator;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.LANRITIX.SdkConnMgrInfo;
import com.tencent.wns.jce.LANRITIX.WnsCmdHandShakeReq;
import com.tencent.wns.jce.LANRITIX.WnsCmdHandShakeRsp;
import com.tencent.wns.jce.LANRITIX.WnsIpInfo;
import com.tencent.wns.util.WupTool;
import com.tencent.wns.util.crypt.Cryptor;
import com.tencent.wns.util.crypt.EmptyCryptor;

/**
 * Handshake request.
 */
public class HandShakeRequest extends Request {

    private static final String TAG = "HandShakeRequest";
    /**
     * Sent to the server as the integer 1 or 0.
     */
    boolean needRedirect = false;
    /**
     * These three defaults hold only until the constructor overwrites them with its arguments.
     */
    private byte ipPrinciple = 4;
    private byte apnType = Operator.Unknown.operatorCode();
    private byte isBackground = 0;

    public HandShakeRequest(long uin, boolean needRedirect, OnDataSendListener callback, byte ipPrinciple,
                            byte apnType, byte isBackground) {
        super(uin);

        setCommand("wns.handshake");

        setCallback(callback);

        this.needRedirect = needRedirect;

        this.ipPrinciple = ipPrinciple;
        this.apnType = apnType;
        this.isBackground = isBackground;
    }

    @Override
    void requestSuccess(QmfDownstream wnsResponse) {
        // A null reply produces neither a callback nor a statistic.
        if (wnsResponse == null) {
            return;
        }

        if (mCallback != null) {
            // The whole downstream goes to the callback with code 0 before the body is examined,
            // so the callback fires whether or not a redirect follows.
            mCallback.onDataSendSuccess(getResponseUin(), 0, wnsResponse, false);
        }

        // An absent or empty body is recorded as no redirect.
        if (wnsResponse.BusiBuff == null || wnsResponse.BusiBuff.length <= 0) {
            statistic("wns.internal.handshake", wnsResponse, "no need redirect");
            return;
        }

        WnsCmdHandShakeRsp handShakeRsp = WupTool.decodeWup(WnsCmdHandShakeRsp.class, wnsResponse.BusiBuff);
        // A body that fails to decode, or a redirect list that is empty, is recorded the same way
        // as no redirect. Only the first redirect entry is used for the message.
        if (handShakeRsp != null && handShakeRsp.redirect != null && handShakeRsp.redirect.size() > 0) {
            WnsIpInfo info = handShakeRsp.redirect.get(0);

            // The int ip is split into bytes and printed as dotted IPv4 text, and the port is
            // widened to int before it is concatenated.
            String ipMsg = "need redirect ip = " + Convert.IPv4ToStr(Convert.intToBytes(info.ip)) + ",port = " + (int) info.port;
            statistic("wns.internal.handshake", wnsResponse, ipMsg);
        } else {
            statistic("wns.internal.handshake", wnsResponse, "no need redirect");
        }
    }

    @Override
    protected Cryptor getCryptor() {
        // The handshake body gets no request-layer encryption.
        return new EmptyCryptor();
    }

    @Override
    byte[] getBusiData() {
        WnsLog.i(TAG, String.format("[Session No:%d] ", mSessionNO) + String.format("[S:%d] ", getSeqNo()) + "getBusiData needRedirect = " + needRedirect +
                ",ipPrinciple = " + ipPrinciple + ",apnType =" + apnType + ",isBackground = " + isBackground);

        WnsCmdHandShakeReq handShakeReq = new WnsCmdHandShakeReq(needRedirect ? 1 : 0,
                new SdkConnMgrInfo(ipPrinciple, apnType, isBackground));
        return WupTool.encodeWup(handShakeReq);
    }

    @Override
    void requestFailed(int errCode, String errMsg) {
        WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO) + String.format("[S:%d] ", getSeqNo()) + "HandShakeRequest Failed errCode = " + errCode);

        if (mCallback != null) {
            mCallback.onDataSendFailed(getResponseUin(), errCode, errMsg);
        }

        String ipMsg = "no need redirect";
        // 526: decrypt failed
        if (errCode == 526) {
            statistic("wns.internal.handshake", errCode, ipMsg + " current errMessage = " + WupTool.getLastError());

            // The collector is forced to deliver before it is flushed, so the decrypt-failure
            // statistic recorded above is pushed out at once.
            AccessCollector.getInstance().forceDeliver();
            AccessCollector.getInstance().flush();
        } else {
            statistic("wns.internal.handshake", errCode, ipMsg);
        }
    }

}
