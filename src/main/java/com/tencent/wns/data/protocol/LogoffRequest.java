/*
 * Logs the device out. The device UID is read from TicketDB when the request is created and can be
 * replaced through the setter before sending. getBusiData encodes it in a WnsCmdLoginOff both as
 * raw bytes and as ASCII text. The uin chooses between the anonymous and normal logoff command,
 * and both outcomes notify the callback before a statistic is recorded under that command.
 */
package com.tencent.wns.data.protocol;

import com.tencent.base.data.Convert;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.data.Const;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.LANRITIX.WnsCmdLoginOff;
import com.tencent.wns.util.WupTool;

/**
 * 登出
 */
public class LogoffRequest extends Request {

    private static final String TAG = "LogoffRequest";
    byte[] logoffUid = null;

    public LogoffRequest(long uin) {
        super(uin);
        logoffUid = TicketDB.getDeviceUID(uin);
        // 999 is the anonymous uin
        setCommand(uin == Const.Login.AnonymousUin ? "wns.anony.logoff" : "wns.logoff");
    }

    @Override
    byte[] getBusiData() {
        // Built from whatever UID is current at this call, so setLogoffUid must run before the
        // body is built to have any effect.
        WnsCmdLoginOff loginOffRequest = new WnsCmdLoginOff(logoffUid, Convert.bytesToASCIIString(logoffUid));
        return WupTool.encodeWup(loginOffRequest);
    }

    @Override
    void requestSuccess(QmfDownstream wnsResponse) {
        if (mCallback != null) {
            // Success is reported with code 0 and no data.
            mCallback.onDataSendSuccess(getResponseUin(), 0, null, false);
        }
        statistic(getCommand(), wnsResponse, "");
    }

    @Override
    void requestFailed(int errCode, String errMsg) {
        WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO) + String.format("[S:%d] ", getSeqNo()) + "LogoffRequest Failed errCode = " + errCode);

        if (mCallback != null) {
            mCallback.onDataSendFailed(getResponseUin(), errCode, errMsg);
        }

        statistic(getCommand(), stream, "");
    }

    public byte[] getLogoffUid() {
        return logoffUid;
    }

    public void setLogoffUid(byte[] uid) {
        this.logoffUid = uid;
    }
}
