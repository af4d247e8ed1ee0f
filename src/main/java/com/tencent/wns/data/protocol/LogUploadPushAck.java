/*
 * Acknowledges a log-upload push with the wns.logupload command. The request is marked as needing
 * no response, and its success and failure hooks do nothing.
 */
package com.tencent.wns.data.protocol;

import com.tencent.wns.jce.QMF_LOG.WnsCmdLogUploadRsp;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.util.WupTool;

/**
 * (后台主动上传日志时使用)由上传类型的日志（wns.logupload）接收PUSH消息后返回确认消息用
 */
public class LogUploadPushAck extends Request {

    int time = 0;
    int status = 0;

    public LogUploadPushAck(long uin, int pushTime, int pushStatus) {
        super(uin);
        setNeedResponse(false);
        setCommand("wns.logupload");

        time = pushTime;
        status = pushStatus;
    }

    @Override
    void requestSuccess(QmfDownstream wnsResponse) {

    }

    @Override
    void requestFailed(int errCode, String errMsg) {

    }

    @Override
    byte[] getBusiData() {
        // The body holds the current time in seconds since the epoch and a status of 0. Both are
        // computed each time the body is built.
        WnsCmdLogUploadRsp pushLogUploadAckReq = new WnsCmdLogUploadRsp((int) (System.currentTimeMillis() / 1000), 0);
        return WupTool.encodeWup(pushLogUploadAckReq);
    }

}
