package com.tencent.wns.data.push;

import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;

/**
 * Handler of one kind of server push. handlePush returns true when the push was taken, which lets
 * the caller send the ack.
 */
public interface IPush {
	boolean handlePush(QmfDownstream stream);

	void handlePushAsync(QmfDownstream stream, HandlePushCallback cb);

	interface HandlePushCallback {
		void handledSucc();
	}
}
