/*
 * Sends an already built log payload with the wns.reportlog command. The bytes given to the
 * constructor become the body unchanged, compression follows the needCompress argument, and both
 * outcomes are only logged, with no callback.
 */
package com.tencent.wns.data.protocol;

import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;

/**
 * Report log
 */
public class LogReportRequest extends Request {

    public static final String TAG = "LogReportRequest";
    byte[] data = null;

    public LogReportRequest(long uin, byte[] busiData, boolean needCompress, boolean force) {
        super(uin);
        setNeedCompress(needCompress);
        setCommand("wns.reportlog");
        data = busiData;
    }

    @Override
    void requestSuccess(QmfDownstream wnsResponse) {
        WnsLog.i(TAG, String.format("[Session No:%d] ", mSessionNO) + String.format("[S:%d] ", getSeqNo()) + "LogReportRequest success");
    }

    @Override
    void requestFailed(int errCode, String errMsg) {
        WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO) + String.format("[S:%d] ", getSeqNo()) + "LogReportRequest Failed errCode = " + errCode);
    }

    @Override
    byte[] getBusiData() {
        // Returns the same array reference that was passed to the constructor.
        return data;
    }
}
