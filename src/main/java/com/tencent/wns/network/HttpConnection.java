package com.tencent.wns.network;

/**
 * Connection that frames every packet as an HTTP POST (type 2, the ServerProfile protocol http).
 */
public class HttpConnection extends ConnectionImpl {
    public HttpConnection(IConnectionCallback callback) {
        // Type 2, the value getConnectionType reports for http.
        super(2);
        setCallback(callback);
    }
}
