package com.tencent.wns.session;

/**
 * Runs a message posted to a connection, on that connection's own thread.
 */
public interface MsgProc {
	/**
	 * The meaning of lParam and wParam depends on uMsg.
	 */
	void OnMsgProc(int uMsg, Object lParam, int wParam);
}
