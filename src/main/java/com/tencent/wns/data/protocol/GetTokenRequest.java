/*
 * Requests a token with "wns.gettoken", sending a single zero byte as the body and handing the
 * decoded WnsCmdGetTokenRsp to the callback. Success and failure are both recorded as statistics
 * under the request's own command.
 */
package com.tencent.wns.data.protocol;

import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.LANRITIX.WnsCmdGetTokenRsp;
import com.tencent.wns.util.WupTool;

public class GetTokenRequest extends Request {
	private static final String TAG = "GetToken";

	public GetTokenRequest(long uin) {
		super(uin);
		setCommand("wns.gettoken");
	}

	@Override
	void requestSuccess(QmfDownstream rsp) {
		if (null != rsp) {
			if (rsp.BusiBuff != null && rsp.BusiBuff.length > 0) {
				WnsLog.i(TAG, String.format("[Session No:%d] ", mSessionNO)
						+ String.format("[S:%d] ", getSeqNo())
						+ "GetTokenRequest success");

				WnsCmdGetTokenRsp getToken = WupTool.decodeWup(
						WnsCmdGetTokenRsp.class, rsp.BusiBuff);

				if (getToken == null) {
					WnsLog.e(TAG, "WnsCmdGetTokenRsp null");
					requestFailed(601, "decode rsp is null");
					return;
				}

				if (mCallback != null) {
					mCallback.onDataSendSuccess(getResponseUin(), 0, getToken,
							false);
				}
			}
			// Recorded for any non-null downstream, including one with an empty body that produced
			// no callback. The decode-failure path returns earlier and is recorded by
			// requestFailed instead.
			statistic(getCommand(), rsp, "protocol = " + getProtocol());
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
		statistic(getCommand(), errCode, "protocol = " + getProtocol());
	}

	@Override
	byte[] getBusiData() {
		return new byte[] { 0x00 };
	}

}
