/*
 * Sends wns.ping as a fixed frame. executeRequest is overridden to return a constant byte array,
 * so the null body from getBusiData and the session arguments play no part. Success is ignored; a
 * failure is logged with its error message text and passed to the callback.
 */
package com.tencent.wns.data.protocol;

import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;

/**
 * wns.ping request
 */
public class PingRequest extends Request {

    private static final String TAG = "PingRequest";

    public PingRequest(long uin) {
        super(uin);
        setCommand("wns.ping");
    }

    @Override
    void requestSuccess(QmfDownstream wnsResponse) {

    }

    @Override
    void requestFailed(int errCode, String errMsg) {
        WnsLog.e(TAG, String.format("[S:%d] ", getSeqNo()) + String.format("[C:%s] ", getCommand()) + "requestFailed errCode = " + errCode + com.tencent.wns.data.Error.getErrorMessage(errCode));

        if (mCallback != null) {
            mCallback.onDataSendFailed(getResponseUin(), errCode, errMsg);
        }
    }

    @Override
    byte[] getBusiData() {
        return null;
    }

    @Override
    public byte[] executeRequest(long sessionId, boolean sessionIdChanged) {
        // 不走压缩和加密的请求包直接返回预先编好的数据
        return new byte[]{0x77, 0x6e, 0x73, 0x00, 0x00, 0x00, 0x00, 0x20, 0x02, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x01, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,};
    }

}
