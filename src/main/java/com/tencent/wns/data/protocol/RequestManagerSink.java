package com.tencent.wns.data.protocol;

/**
 * What a RequestManager asks of the session that owns it.
 */
public interface RequestManagerSink {
	boolean isSendDone(int seqNo);

	boolean reSend(Request request);

	int getSessionNo();

	void onSessionError(int socketStatus);
}
