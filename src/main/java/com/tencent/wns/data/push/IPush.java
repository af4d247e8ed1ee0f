package com.tencent.wns.data.push;

import com.tencent.base.os.WnsThreadPool;
import com.tencent.wns.jce.QMF_PROTOCAL.QmfDownstream;

/**
 * Handler of one kind of server push. handlePush returns true when the push was taken, which lets
 * the caller send the ack.
 */
public interface IPush {
	boolean handlePush(QmfDownstream stream);

	/**
	 * Runs handlePush on the pool; cb hears only a push that was taken.
	 */
	default void handlePushAsync(final QmfDownstream stream, final HandlePushCallback cb) {
		WnsThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread. A push that is not taken calls nothing back, so cb must
				// not wait to hear a failure.
				if (handlePush(stream) && cb != null) {
					cb.handledSucc();
				}
			}
		});
	}

	interface HandlePushCallback {
		void handledSucc();
	}
}
