/*
 * JCE struct for one token entry: writeTo and readFrom map its three fields to tags 0, 1 and 2,
 * and the token bytes are written only when present.
 */
package com.tencent.wns.jce.LANRITIX;

import com.qq.taf.jce.JceDisplayer;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

/**
 * One token of a wns.gettoken reply: type (0xc1 = access token), token bytes, expire_in seconds.
 */
public final class TokenInfo extends JceStruct {
    public int type = 0;
    public byte[] token = null;
    public int expire_in = 0;
    /**
     * Type template handed to the reader so it decodes tag 1 as a byte array; it is static, shared
     * by all instances and never written by this class.
     */
    static byte[] cache_token = new byte[1];

    public TokenInfo() {
    }

    public void writeTo(JceOutputStream _os) {
        _os.write(this.type, 0);
        // A null token leaves tag 1 out entirely rather than writing an empty array, so the
        // receiver sees it as absent.
        if (this.token != null) {
            _os.write(this.token, 1);
        }
        _os.write(this.expire_in, 2);
    }

    public void readFrom(JceInputStream _is) {
        this.type = _is.read(this.type, 0, false);
        this.token = _is.read(cache_token, 1, false);
        this.expire_in = _is.read(this.expire_in, 2, false);
    }

    public void display(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.display(this.type, "type");
        _ds.display(this.token, "token");
        _ds.display(this.expire_in, "expire_in");
    }

    public void displaySimple(StringBuilder _os, int _level) {
        JceDisplayer _ds = new JceDisplayer(_os, _level);
        _ds.displaySimple(this.type, true);
        _ds.displaySimple(this.token, true);
        _ds.displaySimple(this.expire_in, false);
    }
}
