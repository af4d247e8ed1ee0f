/*
 * Acknowledges a received push to the server with a one-way wns.pushrsp request. The constructor
 * marks the request as needing no response and keeps the PushRspData. getBusiData packs the push
 * time and mark with the device UID and a power-saving flag into a PushRsp. The success and
 * failure hooks only log, so callers get no callback either way.
 */
package com.tencent.wns.data.protocol;

import com.tencent.base.data.Convert;
import com.tencent.wns.account.TicketDB;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.PUSHAPI.PushRsp;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.util.WupTool;

public class PushResponseAck extends Request {
    private static final String TAG = "PushResponseAck";

    /**
     * Holds the push time and mark that are echoed back in the acknowledgement.
     */
    public static class PushRspData {
        private long pushTime = 0;
        private String Mark = "";

        public PushRspData(long pushTime, String Mark) {
            setPushTime(pushTime);
            setMark(Mark);
        }

        public long getPushTime() {
            return pushTime;
        }

        public void setPushTime(long pushTime) {
            this.pushTime = pushTime;
        }

        public String getMark() {
            return Mark;
        }

        public void setMark(String mark) {
            Mark = mark;
        }
    }

    byte[] UID = null;
    boolean isInPowerSavingMode = false;
    PushRspData pushRspData = null;

    public PushResponseAck(long uin, PushRspData pushRspData, byte[] UID, boolean isInPowerSavingMode) {
        super(uin);

        // No server response is expected, which is why requestSuccess does nothing beyond logging.
        setNeedResponse(false);
        setCommand("wns.pushrsp");
        this.UID = TicketDB.getDeviceUID(uin);
        this.pushRspData = pushRspData;
        this.isInPowerSavingMode = isInPowerSavingMode;
    }

    @Override
    void requestSuccess(QmfDownstream rsp) {
        WnsLog.i(TAG,
                String.format("[Session No:%d] ", mSessionNO) + String.format("[S:%d] ", getSeqNo()) + "requestSuccess");
    }

    @Override
    void requestFailed(int errCode, String errMsg) {
        WnsLog.e(TAG,
                String.format("[Session No:%d] ", mSessionNO) + String.format("[S:%d] ", getSeqNo()) + "requestFailed errCode = "
                        + errCode);
    }

    @Override
    byte[] getBusiData() {
        // pushRspData must be non-null here or building the body throws; the power-saving state is
        // sent as byte 1 or 0.
        PushRsp req = new PushRsp(UID, pushRspData.pushTime, pushRspData.Mark, isInPowerSavingMode ? (byte) 1 : (byte) 0,
                Convert.bytesToASCIIString(UID));

        return WupTool.encodeWup(req);
    }

}
