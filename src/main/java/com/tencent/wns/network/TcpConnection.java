package com.tencent.wns.network;

/**
 * Raw TCP connection (type 1, the ServerProfile protocol tcp).
 */
public class TcpConnection extends ConnectionImpl {
    public TcpConnection(IConnectionCallback callback) {
        // Type 1, the value getConnectionType reports for tcp.
        super(1);
        setCallback(callback);
    }
}
