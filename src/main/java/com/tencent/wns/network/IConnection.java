package com.tencent.wns.network;

import com.tencent.wns.session.MsgProc;

/**
 * One network connection with its own thread. Every call only queues work; results come back on
 * that thread through IConnectionCallback, and posted messages through MsgProc.
 */
public interface IConnection {
    /**
     * Starts the connection's thread. The other calls only queue work for it.
     */
    boolean start();

    boolean stop();

    /**
     * @param timeOut connect timeout in ms
     */
    boolean connect(String serverIP, int serverPort, String proxyIP, int proxyPort, int timeOut,
        int connectType);

    void wakeUp();

    boolean disconnect();

    /**
     * @param cookie identifies the data in onSendBegin/onSendEnd/OnTimeOut and isSendDone
     */
    boolean SendData(byte[] buf, int cookie, int sendTimeout, int recvTimeout);

    /**
     * Pass the same cookie that was given to SendData.
     */
    boolean isSendDone(int cookie);

    /**
     * lParam and wParam are handed to msgProc on the connection's thread.
     */
    boolean PostMessage(int uMsg, Object lParam, int wParam, MsgProc msgProc);

    void setCallback(IConnectionCallback callback);

    String getServerIP();

    int getServerPort();

    /**
     * @return 1 tcp, 2 http
     */
    int getConnectionType();
}
