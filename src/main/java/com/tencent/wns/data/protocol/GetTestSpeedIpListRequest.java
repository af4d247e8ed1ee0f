/*
 * Asks the server, through "wns.gettestip", for speed-test IP entries for the given operator code.
 * getBusiData encodes the operator byte into the request. On success the decoded test_ip_info
 * value goes to the callback.
 */
package com.tencent.wns.data.protocol;

import com.tencent.wns.config.Operator;
import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;
import com.tencent.wns.jce.LANRITIX.WnsCmdGetTestSpeedIpListReq;
import com.tencent.wns.jce.LANRITIX.WnsCmdGetTestSpeedIpListRsp;
import com.tencent.wns.util.WupTool;

public class GetTestSpeedIpListRequest extends Request {
	private static final String TAG = "GetTestSpeedIpListRequest";
	/**
	 * Starts at the Unknown operator code, but the constructor always overwrites it with its
	 * argument.
	 */
	byte mOperator = Operator.Unknown.operatorCode();

	public GetTestSpeedIpListRequest(long uin, byte operator) {
		super(uin);
		mOperator = operator;
		setCommand("wns.gettestip");
	}

	@Override
	void requestSuccess(QmfDownstream rsp) {

		// An absent or empty body returns without any callback, whereas an undecodable body fails
		// with 601.
		if (rsp == null || rsp.BusiBuff == null || rsp.BusiBuff.length <= 0)
			return;

		WnsCmdGetTestSpeedIpListRsp ipListRsp = WupTool.decodeWup(
				WnsCmdGetTestSpeedIpListRsp.class, rsp.BusiBuff);
		if (ipListRsp == null) {
			WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO)
					+ String.format("[S:%d] ", getSeqNo())
					+ "WnsCmdGetTestSpeedIpListRsp is null");
			requestFailed(601, "decode rsp is null");
			return;
		}
		if (mCallback != null) {
			mCallback.onDataSendSuccess(getResponseUin(), 0,
					ipListRsp.getTest_ip_info(), false);
		}
	}

	@Override
	void requestFailed(int errCode, String errMsg) {
		WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO)
				+ String.format("[S:%d] ", getSeqNo())
				+ "GetTestSpeedIpListRequest Failed" + " errCode= " + errCode);
		if (mCallback != null) {
			mCallback.onDataSendFailed(getResponseUin(), errCode, errMsg);
		}
	}

	@Override
	byte[] getBusiData() {
		WnsCmdGetTestSpeedIpListReq req = new WnsCmdGetTestSpeedIpListReq(
				mOperator);
		return WupTool.encodeWup(req);
	}

	/**
	 * Overrides the base hook to report that this request does not support a session id.
	 */
	protected boolean requestSessionIdSupported() {
		return false;
	}
}
