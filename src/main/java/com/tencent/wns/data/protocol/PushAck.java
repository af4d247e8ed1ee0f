/*
 * Acknowledges a received push with the GroupService.PushAck command. The PushAckReq is encoded
 * once in the constructor, and getBusiData returns those same bytes every time. The request asks
 * for no response and no compression, and both outcomes are only logged.
 */
package com.tencent.wns.data.protocol;

import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.PUSHAPI.PushAckReq;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.util.WupTool;

/**
 * PUSH消息确认回包
 */
public class PushAck extends Request {

    private static final String TAG = "PushAck";
    byte[] busiData;

    public PushAck(long uin, String pushCmd, int pushSeqNo, long time, String attach, byte isBackground) {
        super(uin);
        setNeedResponse(false);
        setNeedCompress(false);
        setCommand("GroupService.PushAck");

        // Encoding at construction fixes the body, so it carries the time and attach values passed
        // in, not values taken at send time.
        PushAckReq pushAckReq = new PushAckReq(pushCmd, pushSeqNo, time, attach, isBackground);
        busiData = WupTool.encodeWup(pushAckReq);
    }

    @Override
    void requestSuccess(QmfDownstream wnsResponse) {
        WnsLog.i(TAG, String.format("[S:%d] ", getSeqNo()) + "requestSuccess");
    }

    @Override
    void requestFailed(int errCode, String errMsg) {
        WnsLog.e(TAG, String.format("[S:%d] ", getSeqNo()) + "requestFailed errCode = " + errCode);
    }

    @Override
    byte[] getBusiData() {
        return busiData;
    }

}
