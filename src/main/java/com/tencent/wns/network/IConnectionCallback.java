package com.tencent.wns.network;

/**
 * Events of an IConnection, all delivered one at a time on the connection's thread.
 */
public interface IConnectionCallback {
    boolean onStart();

    boolean OnConnect(boolean success, int errno);

    boolean OnDisconnect();

    boolean onError(int errCode);

    /**
     * cookie is the one passed to SendData for the data that timed out.
     */
    boolean OnTimeOut(int cookie, int reason);

    boolean OnRecv(byte[] buf);

    boolean onSendBegin(int cookie);

    boolean onSendEnd(int cookie);
}
