/*
 * Fetches configuration with "wns.getconfig". getBusiData sends the app ID and the config cookies
 * held by ConfigManager. requestSuccess passes the decoded mobile_get_config_rsp object straight
 * to the callback. Neither path records a statistic.
 */
package com.tencent.wns.data.protocol;

import QMF_PROTOCAL.mobile_get_config_req;
import QMF_PROTOCAL.mobile_get_config_rsp;

import com.tencent.wns.config.ConfigManager;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.util.WupTool;

public class GetConfigRequest extends Request {
    private static final String TAG = "GetConfigRequest";

    public GetConfigRequest (long uin) {
        super(uin);
        setCommand("wns.getconfig");
    }

    @Override
    void requestSuccess(QmfDownstream downstream_rsp) {
        // A missing or empty body returns silently, so neither onDataSendSuccess nor
        // onDataSendFailed is called in that case.
        if (null == downstream_rsp || downstream_rsp.BusiBuff == null
                || downstream_rsp.BusiBuff.length <= 0) {
            return;
        }

        mobile_get_config_rsp rsp = WupTool.decodeWup(
                mobile_get_config_rsp.class, downstream_rsp.BusiBuff);

        // A reply that fails to decode is only logged, without going through requestFailed, so the
        // callback hears nothing.
        if (rsp == null) {
            WnsLog.e(TAG, "mobile_get_config_rsp null");
        } else {
            if (mCallback != null) {
                mCallback.onDataSendSuccess(getResponseUin(), 0, rsp, false);
            }
        }
    }

    @Override
    void requestFailed(int errCode, String errMsg) {
        WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO)
                + String.format("[S:%d] ", getSeqNo())
                + "GetConfigRequest Failed" + " errCode = " + errCode);
        if (mCallback != null) {
            mCallback.onDataSendFailed(getResponseUin(), errCode, errMsg);
        }
    }

    @Override
    byte[] getBusiData() {
        mobile_get_config_req req = new mobile_get_config_req(
                Request.getAppID(), 0, ConfigManager.getInstance()
                        .getConfigCookies());

        return WupTool.encodeWup(req);
    }

}
