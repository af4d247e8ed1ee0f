/*
 * Sends a "wns.echo" request whose body is a buffer of a caller-chosen size. It only logs the
 * outcome and never calls a callback.
 */
package com.tencent.wns.data.protocol;

import com.tencent.wns.debug.WnsLog;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;

public class EchoRequest extends Request {
	private static final String TAG = "EchoRequest";
	private int mBufSize = 128;

	public EchoRequest(long uin, int bufSize) {
		super(uin);
		setCommand("wns.echo");
		mBufSize = bufSize;
	}

	@Override
	void requestSuccess(QmfDownstream downstream_rsp) {
		WnsLog.i(TAG, String.format("[Session No:%d] ", mSessionNO)
				+ String.format("[S:%d] ", getSeqNo()) + "EchoRequest success");
	}

	@Override
	void requestFailed(int errCode, String errMsg) {
		WnsLog.e(TAG, String.format("[Session No:%d] ", mSessionNO)
				+ String.format("[S:%d] ", getSeqNo())
				+ "EchoRequest Failed errCode = " + errCode);
	}

	@Override
	byte[] getBusiData() {
		WnsLog.i(TAG, String.format("[Session No:%d] ", mSessionNO)
				+ String.format("[S:%d] ", getSeqNo())
				+ "EchoRequest buildBusiData mBufSize = " + mBufSize);
		// Java zero-fills new arrays, so the body is mBufSize zero bytes. A negative size throws
		// NegativeArraySizeException.
		return new byte[mBufSize];
	}
}
