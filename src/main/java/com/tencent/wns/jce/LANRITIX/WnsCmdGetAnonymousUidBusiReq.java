/*
 * Request body for an anonymous uid, as a JCE struct with key bytes at tag 0, extra bytes at tag 1
 * and a one-byte method at tag 2. readFrom mirrors writeTo for decoding.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * Anonymous uid request: the client's ECDH public key, the caller's extra bytes and method
 * (1 = the key exchange failed, body sent in the clear).
 */
public final class WnsCmdGetAnonymousUidBusiReq extends JceStruct {
    public byte[] public_clientkey = null;
    public byte[] extra = null;
    public byte method = 0;
    /**
     * These one-byte arrays only tell the reader which type to decode at tags 0 and 1; they are
     * static and shared by every instance.
     */
    static byte[] cache_public_clientkey = new byte[1];
    static byte[] cache_extra = new byte[1];

    public WnsCmdGetAnonymousUidBusiReq() {
    }

    /**
     * Stores the arrays by reference, so later changes to them show up in what writeTo sends.
     */
    public WnsCmdGetAnonymousUidBusiReq(byte[] public_clientkey, byte[] extra, byte method) {
        this.public_clientkey = public_clientkey;
        this.extra = extra;
        this.method = method;
    }

    public void writeTo(JceOutputStream _os) {
        if (this.public_clientkey != null) {
            _os.write(this.public_clientkey, 0);
        }
        if (this.extra != null) {
            _os.write(this.extra, 1);
        }
        // method is a primitive and is always written, while either array can be left out by
        // passing null.
        _os.write(this.method, 2);
    }

    public void readFrom(JceInputStream _is) {
        this.public_clientkey = _is.read(cache_public_clientkey, 0, false);
        this.extra = _is.read(cache_extra, 1, false);
        this.method = _is.read(this.method, 2, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.public_clientkey, "public_clientkey");
        _ds.display(this.extra, "extra");
        _ds.display(this.method, "method");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.public_clientkey, true);
        _ds.displaySimple(this.extra, true);
        _ds.displaySimple(this.method, false);
    }
}
